package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.NewStudyForm

// Hands out the form's language setter as a callable.
fun newStudyLanguage(form: NewStudyForm): (String) -> Unit {
    // The bound reference keeps this form instance, so later calls update this form only.
    return form::language
}
