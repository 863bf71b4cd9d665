package com.bradania.bench.desktop.ui

/** One line of a Bench menu. */
internal class MenuLine(
    val text: String,
    val detail: String? = null,
    val isChosen: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
