package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.NewStudyForm

// Asks the app to create the new study from the form.
suspend fun createNewStudy(
    app: BenchApp,
    form: NewStudyForm,
) {
    // Suspending call, so callers must run this from a coroutine or suspend function.
    app.create(form)
}
