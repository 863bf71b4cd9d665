package com.bradania.bench.stats

/**
 * Which post-hoc comparisons a test result supports.
 */
object ComparisonsOffered {
    enum class After { OneWay, WelchOneWay, KruskalWallis, TwoWay, TwoWayMainEffects }
    enum class Of { Groups, Cells, FactorMeans }

    /**
     * The typed refusal for comparisons over [of] after [after], or null when the test offers
     * them. [of] must fit the test's shape at all — groups for one-way tests, cells or factor
     * means for two-way ones; any other pairing is an [IllegalArgumentException], not a refusal.
     */
    fun refusal(after: After, of: Of): StatsException.Reason? {
        val twoWay = after == After.TwoWay || after == After.TwoWayMainEffects
        // Exactly one side holds: groups pair only with one-way tests, cells and factor means only
        // with two-way ones.
        require((of == Of.Groups) != twoWay) { "$after has no $of" }
        return when {
            after == After.WelchOneWay -> StatsException.Reason.ComparisonsAfterWelch
            // Checked before the main-effects case, so factor means after TwoWayMainEffects report
            // MainEffectComparisons.
            of == Of.FactorMeans -> StatsException.Reason.MainEffectComparisons
            after == After.TwoWayMainEffects -> StatsException.Reason.ComparisonsWithoutInteraction
            else -> null
        }
    }

    /** Fails with the reason [refusal] names, if any. */
    fun check(after: After, of: Of) {
        refusal(after, of)?.let { fail(it, "$of after $after") }
    }
}
