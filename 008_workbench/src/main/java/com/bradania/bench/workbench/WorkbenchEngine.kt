package com.bradania.bench.workbench

import com.bradania.bench.figures.FigureEngine

// Runs the given work against the workbench's engine and returns its result.
internal suspend fun <R> Workbench.withEngineWork(work: (FigureEngine) -> R): R =
    work(engine)
