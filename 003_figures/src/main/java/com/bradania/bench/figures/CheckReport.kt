package com.bradania.bench.figures

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What has to change before the figures can be drawn, gathered without drawing them.
 * [problems] are findings with somewhere to put them: the file the fix is in, the code, the
 * key, and the place inside. [refusals] are what the engine declined to draw, each with the
 * figure, the step, the reason, the detail, the place and the values involved.
 */
@Serializable
data class CheckReport(
    val figures: Int,
    @SerialName("can_be_drawn") val canBeDrawn: Int,
    val problems: List<CheckProblem>,
    val refusals: List<FigureRefusal>,
) {
    /** The problems of error severity. */
    val errors: List<CheckProblem> get() = problems.filter { it.severity == Finding.Level.Error }
}
