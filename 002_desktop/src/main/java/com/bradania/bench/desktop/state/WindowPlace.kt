package com.bradania.bench.desktop.state

import kotlinx.serialization.Serializable

/** Where the window stood when it was last closed. */
@Serializable
data class WindowPlace(val x: Int, val y: Int, val width: Int, val height: Int, val maximized: Boolean)
