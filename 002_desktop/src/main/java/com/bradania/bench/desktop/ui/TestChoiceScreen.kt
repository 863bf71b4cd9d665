/*
 * Builds the guided test-selection screen for one figure: it reads the question-and-candidate
 * choice published by FigureWork, starts the questions once when none exist yet, and lays out a
 * questions card beside or above a candidates list depending on the available width. Every answer
 * chip sends its click to work.answer. The pick and no-test buttons call FigureWork first and
 * navigate back to the figure only when that call returns true. Local UI state is limited to hover
 * tracking and the open flag of the details fold.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.Analysis
import com.bradania.bench.workbench.Answer
import com.bradania.bench.workbench.Candidate
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Question

/** Guided test selection: the user answers questions, the workbench suggests candidate tests. */
@Composable
fun TestChoiceScreen(
    app: BenchApp,
    study: Study,
    work: FigureWork,
    s: FigureState,
) {
    val t = words
    val choice by work.choice.collectAsState()
    // Keyed on work and s, so the check runs again whenever either changes. It reads
    // work.choice.value directly rather than the collected snapshot, so it sees the current value
    // at the moment it runs. Nothing starts while s.isOpening is true; a later s with isOpening
    // false reruns the check.
    LaunchedEffect(work, s) {
        if (work.choice.value == null && !s.isOpening) work.startQuestions()
    }

    Column(
        Modifier.padding(start = 32.dp, top = 20.dp, end = 32.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val settled = s.title ?: s.name
            // The outer remember returns the inner lambda, so the link keeps one click handler per
            // app, study and work across recompositions.
            val enter = remember(app, study, work) { { app.act { openBackFigure(study, work) } } }
            Link(t.ui("tests.back", "name" to plain(settled)), onClick = enter)
            Heading(t.ui("tests.title"), style = type.title, color = look.ink)
            Marked(t.uiMarked("tests.body"), color = look.ink2)
        }
        FigureNotices(app, study, work, s)

        // Copied into a local val because the delegated choice property cannot be smart-cast after
        // the null check.
        val current = choice
        if (current == null) {
            Say(t.ui("tests.notReady"), color = look.ink2)
            // Ends the Column content early, so the questions and candidates below are never
            // composed while there is no choice.
            return@Column
        }
        // Id of the test already chosen for this figure, if any.
        val chosenId = (s.analysis as? Analysis.Chosen)?.id
        // The two layouts below differ only in placement. Each section is a composable lambda
        // taking a Modifier, so the same content can get weights in a Row or full width in a
        // Column.
        BoxWithConstraints {
            val questions: @Composable (Modifier) -> Unit = { mod ->
                Questions(work, current.questions, mod)
            }
            val candidates: @Composable (Modifier) -> Unit = { mod ->
                Column(mod, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Heading(
                        t.ui("tests.candidates"),
                        style = type.reading.copy(fontWeight = FontWeight.SemiBold),
                        color = look.ink,
                    )
                    // An empty candidate list still shows the notes, the no-test button and the
                    // footnote below.
                    if (current.candidates.isEmpty()) {
                        Say(t.ui("tests.none"), style = type.small, color = look.ink2)
                    }
                    // At most the card whose id equals chosenId shows the current label instead of
                    // a pick button.
                    current.candidates.forEach { candidate ->
                        CandidateCard(app, study, work, candidate, candidate.id == chosenId)
                    }
                    if (current.notes.isNotEmpty()) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Heading(t.ui("tests.cannot"))
                            current.notes.forEach { Said(it, style = type.small, color = look.ink2) }
                        }
                    }
                    Wrap {
                        // work.noTest() reports success as a Boolean, and the screen leaves for
                        // the figure only when it returns true.
                        val pick = remember(work, app, study) {
                            { if (work.noTest()) app.act { openBackFigure(study, work) } }
                        }
                        QuietButton(t.ui("tests.noTest"), height = 40.dp, onClick = pick)
                    }
                    Say(t.ui("tests.footnote"), style = type.small, color = look.ink2)
                }
            }
            // At 820 dp or wider the sections sit side by side, sharing the width 2:3 after the 24
            // dp gap. For example, 1000 dp leaves 976 dp, split into about 390 dp for questions
            // and 586 dp for candidates. Narrower widths stack them, each at full width.
            if (maxWidth >= 820.dp) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    questions(Modifier.weight(2f))
                    candidates(Modifier.weight(3f))
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    questions(Modifier.fillMaxWidth())
                    candidates(Modifier.fillMaxWidth())
                }
            }
        }
    }
}

@Composable
private fun Questions(work: FigureWork, questions: List<Question>, modifier: Modifier) {
    Card(modifier, padding = 24.dp, gap = 22.dp) {
        val t = words
        // Main questions are shown first in their list order; detail questions go behind the fold
        // below.
        questions.filterNot { it.isDetail }.forEach { QuestionView(work, it) }
        val details = questions.filter { it.isDetail }
        if (details.isNotEmpty()) {
            // The fold starts closed and keeps its state only while this card stays in the
            // composition.
            var open by remember { mutableStateOf(false) }
            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                // Captures the delegated state, so each call flips whatever the current value is.
                val toggle = remember { { open = !open } }
                Fold(t.ui("tests.details"), open, onToggle = toggle)
                if (open) details.forEach { QuestionView(work, it) }
            }
        }
    }
}

/** One question: wording, what it draws from, the answers to choose. */
@Composable
private fun QuestionView(work: FigureWork, question: Question) {
    val t = words
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Heading(
            t.word("question.${question.id}"),
            style = type.reading.copy(fontWeight = FontWeight.SemiBold),
            color = look.ink,
        )
        // The fact text is shown together with a note saying it comes from the data, and only when
        // the question has a fact.
        question.fact?.let {
            Said(it)
            Say(t.ui("tests.fromData"), style = type.small, color = look.ink2)
        }
        if (question.answers.isNotEmpty()) Answers(work, question)
        // Each refused answer's reason is listed under the chips. The filter guarantees the
        // non-null assertion holds.
        question.answers.filter { it.refusal != null }
            .forEach { Said(it.refusal!!, style = type.tiny, color = look.ink2) }
        question.notes.forEach { Said(it, style = type.small, color = look.ink2) }
    }
}

/**
 * Picks a display label for an answer by question id first, then by text keys, falling back to the
 * raw answer id. For example, a confidence answer with id 95 becomes "95%", and a pairs answer
 * with names a and b becomes "a / b", each name passed through plain.
 */
fun Texts.answerName(question: Question, answer: Answer): String = when {
    question.id == "control" -> plain(answer.names.firstOrNull() ?: answer.id)
    question.id == "pairs" -> answer.names.joinToString(" / ") { plain(it) }
    question.id == "confidence" -> "${answer.id}%"
    question.id == "sum_of_squares" -> {
        val key = "answer.sum_of_squares"
        // word is evaluated before takeIf checks the key, and its result is discarded when the key
        // is missing.
        word(key, "type" to answer.id).takeIf { hasWord(key) } ?: answer.id
    }
    // A per-question, per-answer key wins over the generic answer key and receives up to two names
    // as first and second, either of which may be null.
    hasWord("answer.${question.id}.${answer.id}") ->
        word(
            "answer.${question.id}.${answer.id}",
            "first" to answer.names.getOrNull(0)?.let { plain(it) },
            "second" to answer.names.getOrNull(1)?.let { plain(it) },
        )
    hasWord("answer.${answer.id}") -> word("answer.${answer.id}")
    else -> answer.id
}

/** Selectable answer chips: checkboxes for a many-question, radio buttons otherwise. */
@Composable
private fun Answers(work: FigureWork, question: Question) {
    val t = words
    val c = look
    // Single-answer questions use radio semantics, and many-answer questions use checkboxes.
    val one = !question.isMany
    Wrap(
        Modifier.selectableGroup()
            .semantics { contentDescription = t.word("question.${question.id}") },
    ) {
        question.answers.forEach { answer ->
            val selected = answer.isChosen
            val open = answer.refusal == null
            // One interaction source per chip is shared by ring, hover tracking and the click
            // modifier, so hover and focus follow that chip.
            val source = remember { MutableInteractionSource() }
            val hovered by source.collectIsHoveredAsState()
            val face = Modifier
                .ring(source)
                .clip(ControlShape)
                .background(
                    when {
                        selected -> c.chosen
                        // Hover highlighting applies only to answers without a refusal; a selected
                        // chip keeps its chosen colour regardless of hover.
                        hovered && open -> c.hover
                        else -> c.surface
                    },
                )
                .border(1.5.dp, if (selected) c.chosen else c.choice, ControlShape)
            // Both branches route the click to work.answer(answer). The toggle ignores the new
            // Boolean, leaving FigureWork to decide what changes. Refused answers are disabled,
            // and indication is null because feedback comes from the ring and background.
            val pick = if (one) {
                face.selectable(
                    selected = selected, role = Role.RadioButton,
                    interactionSource = source, indication = null,
                    enabled = open,
                    onClick = remember(work, answer) { { work.answer(answer) } },
                )
            } else {
                face.toggleable(
                    value = selected, role = Role.Checkbox,
                    interactionSource = source, indication = null,
                    enabled = open,
                    onValueChange = remember(work, answer) { { _: Boolean -> work.answer(answer) } },
                )
            }
            // Every chip is at least 96 by 40 dp, even for short labels.
            Box(
                pick
                    .widthIn(min = 96.dp)
                    .heightIn(min = 40.dp)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Text colour follows the same order as the background: selected first, then
                // enabled, then the muted colour for refused answers.
                Say(
                    t.answerName(question, answer),
                    style = type.button,
                    color = if (selected) c.onChosen else if (open) c.ink else c.ink2,
                )
            }
        }
    }
}

/** One candidate test with its reasons and, unless refused, a way to pick it. */
@Composable
private fun CandidateCard(
    app: BenchApp,
    study: Study,
    work: FigureWork,
    candidate: Candidate,
    isChosen: Boolean,
) {
    val t = words
    Card(Modifier.fillMaxWidth(), padding = 20.dp, gap = 6.dp) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Said(candidate.name, style = type.section)
                // listOfNotNull drops absent lines, keeping the order then, compared, side.
                listOfNotNull(candidate.then, candidate.compared, candidate.side)
                    .forEach { Said(it) }
                candidate.assumes.forEach { Said(it, style = type.small, color = look.ink2) }
            }
            // A refused candidate gets neither the current label nor a pick button, only the
            // warning below the row.
            if (candidate.refusal == null) {
                if (isChosen) {
                    Say(t.ui("tests.current"), style = type.smallStrong, color = look.accent)
                } else {
                    // Navigates back to the figure only when work.choose(candidate) returns true.
                    val settle = remember(work, candidate, app, study) {
                        { if (work.choose(candidate)) app.act { openBackFigure(study, work) } }
                    }
                    QuietButton(t.ui("tests.pick"), height = 40.dp, onClick = settle)
                }
            }
        }
        // The refusal is passed through t.say and plain, then shown as a warning under the row.
        candidate.refusal?.let { Ask(null, body = plain(t.say(it)), warn = true) }
    }
}
