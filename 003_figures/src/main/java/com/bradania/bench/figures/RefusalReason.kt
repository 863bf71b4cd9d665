package com.bradania.bench.figures

/** Why the analysis refused a step, beside the reasons stats gives; [id] is the refusal's reason. */
enum class RefusalReason(val id: String) {
    Failed("failed"),
    ErrorBarNeedsMean("error_bar_needs_mean"),
    NeedsTwoGroups("needs_two_groups"),
    NeedsThreeGroups("needs_three_groups"),
    NeedsThreeConditions("needs_three_conditions"),
    UnknownGroup("unknown_group"),
    RepeatedPair("repeated_pair"),
    NoFitInTimeCourse("no_fit_in_time_course"),
}
