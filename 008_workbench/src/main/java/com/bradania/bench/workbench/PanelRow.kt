package com.bradania.bench.workbench

import com.bradania.bench.records.FigureKind

/** One member of the composed figure, as it is listed: the figure, its panel
 *  letter and whether that letter is its own, its title, kind and any problem. */
class PanelRow(
    val figure: String,
    val letter: String,
    val isOwnLetter: Boolean,
    val title: String?,
    val kind: FigureKind?,
    val problem: Message?,
)
