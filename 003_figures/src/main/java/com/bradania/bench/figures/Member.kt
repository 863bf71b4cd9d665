package com.bradania.bench.figures

/** One entry of a figure composition: an optional panel letter and its figure. */
class Member(
    val letter: String?,
    internal val figure: AnalysedFigure,
)
