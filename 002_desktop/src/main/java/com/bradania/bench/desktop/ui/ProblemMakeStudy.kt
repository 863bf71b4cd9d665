package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.OpenProblem

// Asks the app to make a study of the opened problem's path.
suspend fun makeStudyOfProblem(
    app: BenchApp,
    problem: OpenProblem,
) {
    // Only the problem's path reaches the app; its other fields are not passed.
    app.makeStudyOf(problem.path)
}
