package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.NewStudyForm
import com.bradania.bench.desktop.state.OpenProblem
import com.bradania.bench.desktop.state.RecentStudy

@Composable
private fun Recent(app: BenchApp, recent: List<RecentStudy>, modifier: Modifier) {
    Card(modifier, r = 20.dp, elev = 8.dp) {
        // The heading carries the number of recent studies.
        SectionLabel(
            words.RecentHead(recent.size),
            modifier = Modifier.padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 6.dp),
        )
        HorizontalDivider(color = look.line)
        // The list scrolls inside the card rather than growing it.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            recent.forEachIndexed { i, r ->
                recentCard(app, r)
                // Dividers go only between rows, none after the last, and an empty list draws
                // none.
                if (i < recent.lastIndex) HorizontalDivider(color = look.lineSoft)
            }
        }
    }
}

// A recorded study cannot load: the reason and one action.
@Composable
private fun Problem(app: BenchApp, problem: OpenProblem) {
    val t = words
    // fileName is null for a root path, so the whole path stands in as the name.
    val base = problem.path.fileName?.toString() ?: problem.path.toString()
    // Each kind of problem has its own title and body.
    val (headline, body) = when (problem.kind) {
        // No else branch: this when yields a value, so a new Kind won't compile until it gets its
        // own title and body.
        OpenProblem.Kind.Missing -> t.ProblemMissingTitle(base) to t.ProblemMissingBody
        OpenProblem.Kind.NoStudy -> t.ProblemNoStudyTitle(base) to t.ProblemNoStudyBody
        OpenProblem.Kind.CannotRead -> t.ProblemCannotReadTitle(base) to t.ProblemCannotReadBody
        OpenProblem.Kind.CannotWrite -> t.ProblemCannotWriteTitle(base) to t.ProblemCannotWriteBody
    }
    Column(Modifier.widthIn(max = 520.dp), horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The product wordmark heads the message.
        Say(t.AppName, style = type.study, color = look.accent)
        Ask(headline, body) {
            problemAction(problem, t, app)
        }
        Say(shortPath(problem.path, app.platform), style = type.small, color = look.ink2)
    }
}

@Composable
fun NewStudyScreen(app: BenchApp, form: NewStudyForm) {
    val t = words
    val v = form.view.collectAsState()
    // The name field takes focus when the page arrives; the request waits for layout.
    val nameReq = remember { FocusRequester() }
    // Keyed on form, so recomposing with the same form never refocuses; only a new form runs this
    // again.
    LaunchedEffect(form) {
        // Samples skip the focus request.
        if (!form.isSample) nameReq.takeWhenLaidOut()
    }
    Centred { width -> newStudyContent(form, t, nameReq, app, v, width) }
}
