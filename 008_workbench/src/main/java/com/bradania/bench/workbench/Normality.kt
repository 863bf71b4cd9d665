/*
 * Three answers, yes, no or both, each carrying its lowercase string id.
 */
package com.bradania.bench.workbench

enum class Normality(val id: String) { Yes("yes"), No("no"), Both("both") }
