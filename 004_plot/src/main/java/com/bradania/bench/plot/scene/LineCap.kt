package com.bradania.bench.plot.scene

/** A stroked line's end cap. */
enum class LineCap { Butt, Round, Square }
