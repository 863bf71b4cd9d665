package com.bradania.bench.records

/** Distribution plot shape. */
enum class BoxShape(override val id: String) : Choice { Box("box"), Violin("violin"), BoxViolin("box_violin") }
