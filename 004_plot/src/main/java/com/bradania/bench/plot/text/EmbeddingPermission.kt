/*
 * Outcome of a font licence check: subset, embed whole, or refuse with a reason.
 */
package com.bradania.bench.plot.text

sealed interface EmbeddingPermission {
    data object Subset : EmbeddingPermission

    data object WholeFont : EmbeddingPermission

    data class Refused(val why: String) : EmbeddingPermission
}
