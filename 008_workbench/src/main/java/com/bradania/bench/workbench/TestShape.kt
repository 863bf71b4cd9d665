package com.bradania.bench.workbench

import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.XyView

// The shape of one figure test: the figure kind, the groups and conditions it uses and the counts
// behind them.
data class TestShape(
    val kind: FigureKind,
    val groups: List<GroupName>,
    val conditions: List<GroupName> = emptyList(),
    val counts: List<Int>,
    val completePairs: Int? = null,
    val view: XyView = XyView.Scatter,
    val otherPairing: Offer<FigureKind>? = null,
)
