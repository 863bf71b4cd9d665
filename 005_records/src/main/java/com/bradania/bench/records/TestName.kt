package com.bradania.bench.records

/** The statistical test a data set reports. `None` means it reports descriptives only. */
enum class TestName(override val id: String) : Choice {
    None("none", ),
    TTest("t_test", ),
    PairedTTest("paired_t_test", ),
    MannWhitney("mann_whitney", ),
    WilcoxonSignedRank("wilcoxon_signed_rank", ),
    OneWayAnova("one_way_anova", ),
    KruskalWallis("kruskal_wallis", ),
    TwoWayAnova("two_way_anova", ),
    Pearson("pearson", ),
    Spearman("spearman", ),
    LogRank("log_rank", ),
}
