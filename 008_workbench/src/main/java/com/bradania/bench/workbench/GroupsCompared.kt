package com.bradania.bench.workbench

import com.bradania.bench.records.Comparison

/** Which groups are compared. */
enum class GroupsCompared(val id: String, internal val recipe: Comparison?) {
    /**
     * These three each name one recipe comparison; only Overall has none, so recipe is null there
     * alone.
     */
    AllPairs("all_pairs", Comparison.AllPairs),
    VsControl("vs_control", Comparison.VsControl),
    Pairs("pairs", Comparison.Pairs),

    /** No group comparison; there is no recipe comparison for it. */
    Overall("overall", null);
}
