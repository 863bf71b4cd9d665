package com.bradania.bench.desktop.state

import com.bradania.family.ReaderEdition

/** A change reported for an edition: items were [Added], or an item was [Lost]. */
sealed interface GroundNotice {
    val id: Long
    val edition: ReaderEdition

    /**
     * Nothing here ties [count] to the size of [placed].
     */
    data class Added(
        override val id: Long, override val edition: ReaderEdition,
        val count: Int, val title: String, val moved: Boolean,
        /** Where each item was placed. */
        internal val placed: List<ReaderShare.Placed>,
    ) : GroundNotice
    /**
     * Unlike [Added], names a single item and no placement.
     */
    data class Lost(override val id: Long, override val edition: ReaderEdition, val item: String) : GroundNotice
}
