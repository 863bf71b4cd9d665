package com.bradania.bench.workbench

// Runs the given work against the workbench's engine and returns its result.
internal suspend fun <R> Workbench.withEngineWork(work: (Engine) -> R): R =
    work(engine)
