package com.bradania.bench.desktop.ui

/**
 * One selectable choice in a list.
 *
 * @property value What selecting the row hands back.
 * @property text  The primary line, always drawn.
 * @property detail The secondary line, or null when there is nothing useful to say.
 * @property refusal Why the row is not offered, or null when it is selectable.
 */
class PickLine<T>(
    val value: T,
    val text: String,
    val detail: String? = null,
    val refusal: String? = null,
)
