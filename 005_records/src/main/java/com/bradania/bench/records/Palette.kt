package com.bradania.bench.records

/** The colors a figure is drawn in. */
enum class Palette(override val id: String) : Choice { OkabeIto("okabe_ito"), Grayscale("grayscale") }
