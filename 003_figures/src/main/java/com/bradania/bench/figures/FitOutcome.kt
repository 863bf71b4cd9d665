package com.bradania.bench.figures

import com.bradania.bench.stats.DoseResponseResult
import com.bradania.bench.stats.LinearRegressionResult
import com.bradania.bench.stats.OriginLineResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One fitted model on a figure.
 *
 * [series] names the data trace the fit belongs to; it may be `null`.
 */
@Serializable
sealed interface FitOutcome {
    /**
     * Declared here so callers can read the trace without matching on the fit kind.
     */
    val series: String?

    @Serializable
    @SerialName("line")
    data class Line(override val series: String?, val result: LinearRegressionResult) : FitOutcome

    @Serializable
    @SerialName("line_through_origin")
    data class OriginLine(override val series: String?, val result: OriginLineResult) : FitOutcome

    /**
     * The dose-response model.
     * [ec50OutsideDoses] flags an EC50 outside the sampled dose range.
     */
    @Serializable
    @SerialName("four_pl")
    data class FourPl(
        override val series: String?,
        val result: DoseResponseResult,
        val ec50OutsideDoses: Boolean,
    ) : FitOutcome
}
