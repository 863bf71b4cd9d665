package com.bradania.bench.plot.render

/** SVG export options. */
public data class SvgOptions(val outlineText: Boolean = false)
