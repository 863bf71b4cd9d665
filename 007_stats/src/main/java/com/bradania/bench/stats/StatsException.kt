package com.bradania.bench.stats

/**
 * A failure raised by the statistics routines.
 *
 * Carries a stable [Reason] code for the caller to switch on, plus a
 * [detail] message that defaults to the reason's id.
 */
class StatsException(
    val reason: Reason,
    val detail: String = reason.id,
) : IllegalArgumentException(detail) {

    /** Stable codes for the failure conditions that can be raised. */
    enum class Reason(val id: String) {
        /**
         * Each id becomes the default detail and exception message, so editing an id changes both,
         * while renaming the constant changes neither.
         */
        TooFewValues("too_few_values"),
        ZeroVariance("zero_variance"),
        UnequalPairs("unequal_pairs"),
        TooFewGroups("too_few_groups"),
        NoConvergence("no_convergence"),
        InvalidValue("invalid_value"),
        EmptyCell("empty_cell"),
        NotFullRank("not_full_rank"),
        ComparisonsAfterWelch("comparisons_after_welch"),
        MainEffectComparisons("main_effect_comparisons"),
        ComparisonsWithoutInteraction("comparisons_without_interaction"),
        NoEvents("no_events"),
    }
}
