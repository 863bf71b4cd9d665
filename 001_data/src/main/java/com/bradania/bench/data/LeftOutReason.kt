/*
 * Why a cell was left out: missing, or excluded with a reason.
 */
package com.bradania.bench.data

sealed interface LeftOutReason {
    data object Missing : LeftOutReason
    data class Excluded(val reason: String) : LeftOutReason
}
