package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.NewStudyForm

// Asks the app to choose where the new study should live.
suspend fun choosePlaceForNewStudy(
    app: BenchApp,
    form: NewStudyForm,
) {
    // The form itself goes to choosePlace, not a copy of its fields.
    app.choosePlace(form)
}
