package com.bradania.bench.stats

import kotlinx.serialization.Serializable
import kotlin.math.ln

/**
 * Stores e on the dose scale, and at() takes its natural log, so a non-positive e.estimate yields
 * NaN or negative infinity.
 */
@Serializable
data class DoseResponseResult(
    val method: String,
    val n: Int,
    val excluded: Int,
    val fixed: FixedCurve,
    val df: Int,
    val b: CurveParameter,
    val c: CurveParameter,
    val d: CurveParameter,
    val e: CurveParameter,
    val eInterval: Ec50Interval,
    val eWald: Ec50Interval,
    val sigma: Double,
    val iterations: Int,
    val start: List<Double>
) {
    // Evaluates the fitted curve at the given dose; e is passed on the log scale.
    fun at(dose: Double) = DoseResponse.curve(dose, b.estimate, c.estimate, d.estimate, ln(e.estimate))
}
