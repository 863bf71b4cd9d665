package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.NewStudyForm
import com.bradania.bench.desktop.texts.Texts

/**
 * One card serves both a new study and the sample copy; form.isSample picks the title, fields and
 * button text throughout.
 */
@Composable
private fun newStudyCard(
    width: Dp,
    form: NewStudyForm,
    texts: Texts,
    nameFocus: FocusRequester,
    app: BenchApp,
    vState: State<*>,
) {
    Card(modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(), pad = 32.dp, gap = 24.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Heading(text = if (form.isSample) texts.sampleTitle else texts.newStudyTitle, style = type.title, color = look.ink)
            if (form.isSample) Say(text = texts.sampleBody)
        }

        // Only a real study asks for a name.
        if (!form.isSample) {
            Labeled(label = texts.newStudyName) {
                // Each field receives the Labeled content scope as scope, along with the shared
                // vState.
                newStudyNameField(texts = texts, form = form, nameFocus = nameFocus, app = app, vState = vState, scope = this)
            }
        }

        // The sample has its own place label and no note.
        Labeled(
            label = if (form.isSample) texts.samplePlace else texts.newStudyPlace,
            note = if (form.isSample) null else texts.newStudyPlaceNote,
        ) {
            newStudyPlaceField(texts = texts, app = app, form = form, vState = vState, scope = this)
        }

        // Only a real study asks for the answers' language.
        if (!form.isSample) {
            Labeled(label = texts.newStudyLanguage, note = texts.newStudyLanguageNote) {
                newStudyLanguageField(texts = texts, form = form, vState = vState, scope = this)
            }
        }

        Rule()
        Wrap(spacing = 12) {
            // The click handler is remembered with app and form as keys, so a new form yields a
            // new lambda and the click uses the current form rather than one captured in an
            // earlier composition.
            MainButton(
                text = if (form.isSample) texts.sampleCopy else texts.newStudyCreate,
                onClick = remember(app, form) { { app.act { createStudy(app, form) } } },
            )
            // Keyed only on app, since going back does not read the form.
            QuietButton(text = texts.back, height = 44.dp, onClick = remember(app) { { app.back() } })
        }
    }
}
