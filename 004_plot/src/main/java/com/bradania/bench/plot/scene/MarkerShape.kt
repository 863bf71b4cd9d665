package com.bradania.bench.plot.scene

/** The shapes a [Marker] can draw. */
enum class MarkerShape { Circle, Square, Triangle, Diamond }
