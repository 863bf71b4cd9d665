package com.bradania.bench.workbench

/**
 * One offered shape: the shape, and the two facts about it the panel draws.
 *
 * @property isSuggested whether this shape is the recommendation.
 * @property isClear whether the shape is clear for this measurement.
 */
data class ShapeOffer(
    val shape: TableShape,
    val isSuggested: Boolean,
    val isClear: Boolean,
)
