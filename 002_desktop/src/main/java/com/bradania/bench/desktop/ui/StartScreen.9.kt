package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FieldView
import com.bradania.bench.desktop.state.NewStudyForm

// Form for a new study: its name, the place it is made in, and its language.
@Composable
fun NewStudyScreen(app: BenchApp, form: NewStudyForm) {
    val t = texts.current
    val v by form.view.collectAsState()
    // Remembered so the name box gets the same requester on every recomposition.
    val name = remember { FocusRequester() }
    Column {
        Labeled(t.newStudyName) {
            // Callbacks are remembered per form and app, so recomposing hands TextBox the same
            // lambda instances; pressing Done on the name creates the study through app.act.
            TextBox(
                FieldView(v.title), t.newStudyName,
                remember(form) { { text, composed -> form.setName(text, composed) } },
                Modifier.fillMaxWidth(), type.reading, t.newStudyNameHint,
                singleLine = true,
                focus = name,
                onDone = remember(app, form) { { app.act { form.create(app) } } },
            )
            // Only one problem is held at a time; name problems show here, while CannotWrite shows
            // under the place.
            when (v.problem) {
                NewStudyForm.Problem.NoName -> Ask(null, t.newStudyNoName, warn = true)
                NewStudyForm.Problem.AlreadyExists -> Ask(null, t.newStudyExists, warn = true)
                else -> {}
            }
        }
        Labeled(t.newStudyPlace) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long path shrink rather than push the Choose
                // button out of the row.
                Say(shortPath(v.place, app.platform), Modifier.weight(1f, fill = false))
                QuietButton(t.choose,
                    hint = "${t.newStudyPlace}: ${t.choose}",
                    onClick = remember(app, form) { { app.act { form.choosePlace(app) } } })
            }
            // Nothing is shown while folder is null.
            v.folder?.let {
                Say(t.newStudyWillMake(shortPath(it, app.platform)),
                    style = type.small, color = look.ink2)
            }
            if (v.problem == NewStudyForm.Problem.CannotWrite) Ask(null, t.newStudyCannotWrite, warn = true)
        }
        Labeled(t.newStudyLanguage) {
            LanguageChoices(t.newStudyLanguage, v.language, remember(form) { form::setLanguage })
        }
    }
}
