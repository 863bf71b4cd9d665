package com.bradania.bench.plot.figure

/** A fitted curve with optional confidence and prediction bands. */
data class FittedCurve(
    val points: List<XyPoint>,
    val confidence: List<BandPoint> = emptyList(),
    val prediction: List<BandPoint> = emptyList(),
)
