/*
 * Lists two half-maximum kinds, each giving its lowercase id string through the Choice interface.
 */
package com.bradania.bench.records

enum class HalfMaximum(override val id: kotlin.String) : Choice { Ic50("ic50"), Ec50("ec50") }
