package com.bradania.bench.data

/**
 * The data resolved for a figure, with its problems and row counts.
 */
class Resolution(
    val data: FigureData?,
    val problems: List<DataProblem>,
    val rowsUsed: Int,
    val rowsInFile: Int,
)
