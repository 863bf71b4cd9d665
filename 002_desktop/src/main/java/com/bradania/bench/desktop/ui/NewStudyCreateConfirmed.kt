package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.NewStudyForm

// A second path that asks the app to create the new study from the form.
suspend fun createNewStudyConfirmed(
    app: BenchApp,
    form: NewStudyForm,
) {
    // Makes the same create call as createNewStudy, with the form passed unchanged.
    app.create(form)
}
