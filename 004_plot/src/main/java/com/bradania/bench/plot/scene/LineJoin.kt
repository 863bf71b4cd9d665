package com.bradania.bench.plot.scene

/** A stroked line's bend join. */
enum class LineJoin { Miter, Round, Bevel }
