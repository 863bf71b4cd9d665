package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.OpenProblem
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.semantics
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.focus.FocusRequester
import com.bradania.bench.desktop.state.NewStudyForm
import com.bradania.bench.desktop.state.RecentStudy
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.bradania.bench.desktop.texts.Texts
import java.nio.file.Path
import com.bradania.bench.desktop.state.FieldView
import androidx.compose.runtime.State

@Composable
fun StartScreen(app: BenchApp, problem: OpenProblem?) {
    // Collecting as state recomposes this screen each time the store emits new settings.
    val settings by app.store.settings.collectAsState()
    val recent = settings.recent
    Centred { width ->
        val scroll = rememberScrollState()
        // The width cap comes before fillMaxWidth, so the column fills the window only up to
        // ContentWidth. Padding comes after verticalScroll, so the gutters scroll with the
        // content.
        Column(
            modifier = Modifier
                .widthIn(max = BenchSize.ContentWidth)
                .fillMaxWidth()
                .heightIn(min = width)
                .verticalScroll(scroll)
                .padding(horizontal = BenchSize.Gutter, vertical = BenchSize.Gap),
            verticalArrangement = Arrangement.spacedBy(BenchSize.Gap),
        ) { StartScreenLayout(problem, app, recent, width) }
    }
}

// The start screen's measures: the widest the content grows, its side gutters and the gap between parts.
private object BenchSize {
    val ContentWidth = 1120.dp
    val Gutter = 48.dp
    val Gap = 40.dp
}

// Fills the window with the ground colour and hands the content the available width.
@Composable
fun Centred(content: @Composable (Dp) -> Unit) {
    // maxWidth is the largest width the parent allows here.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(look.ground),
        content = { content(maxWidth) },
    )
}

/**
 * The start screen's ways to begin. Starting a new study is the main way, with opening a
 * problem and a figure beside it, and a link to the sample below.
 *
 * [problem] is non-null when a problem is open; it is then shown in place of the introduction.
 */
@Composable
private fun ColumnScope.Ways(
    app: BenchApp,
    problem: OpenProblem?,
) {
    val t = words

    // An open problem replaces only the introduction; the three ways and the sample link below are
    // shown either way.
    if (problem != null) {
        Problem(app, problem)
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Say(t.appName, style = type.study, color = look.accent)
            Heading(t.startTitle, style = type.headline, color = look.ink)
            Say(
                t.startBody,
                modifier = Modifier.widthIn(max = 480.dp),
                style = type.reading,
            )
        }
    }

    // New study first as the main way, then opening a problem and opening a figure.
    Column(
        modifier = Modifier.widthIn(max = 420.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Way(t.startNew, isMain = true) { app.beginStudy() }
        // startOpenAction is called inside the click handler, so a new action is built from app on
        // each click.
        Way(t.startOpen) { app.act { chooseAndOpenWay(app) } }
        Way(t.startFigure) { app.act { figureFirstWay(app) } }
    }

    // This sits in the caller's column, not the 420 dp one above, so that width cap does not apply
    // to the link.
    Link(t.startSample, style = type.body) { app.beginSample() }
}

/** Full-width clickable button whose fill follows its hover and press state. */
@Composable
private fun Way(text: String, isMain: Boolean = false, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition; clickable, ring and both collected
    // states must share this one source or hover and press never reach the fill.
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    val press by src.collectIsPressedAsState()
    val theme = look
    val base = RoundedCornerShape(10.dp)

    // The main button takes the accent colour and darkens while hovered or pressed.
    val fill = when {
        isMain -> if (hover || press) theme.accentPressed else theme.accent
        hover -> theme.hover
        else -> theme.surface
    }

    // Indication is null, so the fill and ring are the only press feedback. Clip precedes
    // background so the fill keeps the rounded corners, and the 52dp minimum height includes the
    // padding.
    Box(
        Modifier.ring(src, radius = 10.dp).fillMaxWidth()
            .clip(base).background(fill)
            .border(1.dp, if (isMain) fill else theme.field, base)
            .clickable(src, null, role = Role.Button, onClick = onClick)
            .heightIn(min = 52.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Say(
            text, null, type.way,
            color = if (isMain) theme.onAccent else theme.ink
        )
    }
}

/** The sample pages: a prediction on the left, a finished figure on the right. */
@Composable
private fun SamplePages(app: BenchApp, modifier: Modifier) {
    val t = words
    val dividerColour = look.inner
    val page = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier
            .semantics { sampleRegionDescription(t) }
            .clip(page)
            .background(look.surface)
            .border(cardLine(), page)
            .drawWithContent {
                // Divider between the two columns.
                drawContent()
                // Drawn after drawContent so the line lies over the columns. It sits at width / 2
                // because both columns weigh 1f, and stops 14dp short of each edge, matching the
                // corner radius.
                drawLine(
                    color = dividerColour,
                    start = Offset(size.width / 2, 14.dp.toPx()),
                    end = Offset(size.width / 2, size.height - 14.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Equal weights split the row in half, where the divider is drawn.
        Column(
            Modifier.weight(1f).padding(horizontal = 28.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Heading(t.fieldPrediction)
            Say(t.samplePrediction, style = type.predictionField)
        }

        Column(
            Modifier.weight(1f).padding(horizontal = 20.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Heading(t.fieldResult)
            val sample by app.sampleFigure.collectAsState()
            // Keyed on Unit, so the request runs once when this column enters composition, not on
            // each recomposition as sampleFigure changes.
            LaunchedEffect(Unit) { app.wantSampleFigure() }
            // aspectRatio sets height from width, e.g. 400dp wide gives 320dp tall, so the box
            // keeps its size while sample is still null.
            Box(
                Modifier.fillMaxWidth()
                    .background(Paper, ControlShape)
                    .padding(if (look.isDark) 8.dp else 0.dp)
                    .aspectRatio(1.25f)
                    .semantics { sampleFigureDescription(t) },
            ) {
                sample?.let { Drawing(it, Modifier.fillMaxSize()) }
            }
        }
    }
}

@Composable
private fun Recent(app: BenchApp, recent: List<RecentStudy>, modifier: Modifier) {
    Card(modifier) { recentCardContent(recent, app, this) }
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
        OpenProblem.Kind.Missing -> t.problemMissingTitle(base) to t.problemMissingBody
        OpenProblem.Kind.NoStudy -> t.problemNoStudyTitle(base) to t.problemNoStudyBody
        OpenProblem.Kind.CannotRead -> t.problemCannotReadTitle(base) to t.problemCannotReadBody
        OpenProblem.Kind.CannotWrite -> t.problemCannotWriteTitle(base) to t.problemCannotWriteBody
    }
    Column(Modifier.widthIn(max = 520.dp), horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The product wordmark heads the message.
        Say(t.appName, style = type.study, color = look.accent)
        Ask(headline, body) {
            problemButtons(problem, t, app)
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
    Centred { width -> newStudyCard(width, form, t, nameReq, app, v) }
}

/** Column of ways to begin; spacing is tighter while a problem is shown. */
@Composable
private fun StartColumn(app: BenchApp, problem: OpenProblem?, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(if (problem != null) 28.dp else 36.dp), horizontalAlignment = Alignment.Start) {
        Ways(app, problem)
    }
}

/**
 * Fills one slot with either the recent studies or the sample pages, never both, passing the same
 * modifier to each.
 */
@Composable
private fun StartRecentOrSamples(app: BenchApp, recent: List<RecentStudy>, m: Modifier) {
    // An empty recent list falls back to samples rather than showing an empty recent section.
    if (recent.isEmpty()) SamplePages(app, m)
    else Recent(app, recent, m)
}

// Width-dependent layout of the start screen, which places two sections side by side on wide
// windows and stacked on narrow ones. The sections are declared elsewhere in this file:
//
//   fun StartColumn(app: BenchApp, problem: OpenProblem?, modifier: Modifier)
//   fun StartRecentOrSamples(app: BenchApp, recent: List<RecentStudy>, m: Modifier)

/** Start screen: a welcome section and a recent-files section, side by side from 960 dp wide and
 *  stacked below that. Spacing: wide: 48 dp (72 dp at ≥ 1200); narrow: 56 dp. */
@Composable
private fun StartScreenLayout(
    problem: OpenProblem?,
    app: BenchApp,
    recent: List<RecentStudy>,
    width: Dp,
) {
    if (width >= 960.dp) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (width >= 1200.dp) 72.dp else 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weights share the width left after spacing 4:5. At 1000 dp with 48 dp spacing, 952
            // dp remain: about 423 dp for the welcome section and 529 dp for recent files.
            StartColumn(app, problem, Modifier.weight(4f))
            StartRecentOrSamples(app, recent, Modifier.weight(5f))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(56.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // In a Column, weight would split height rather than width, so each stacked section
            // takes the full available width instead.
            StartColumn(app, problem, Modifier.fillMaxWidth())
            StartRecentOrSamples(app, recent, Modifier.fillMaxWidth())
        }
    }
}

/** Centres [content] in a scrolling column; the box is at least as tall as the available height, so the
 *  content stays centred when it fits. [content] receives the available width. */
@Composable
private fun BoxWithConstraintsScope.CenteredContent(content: @Composable (contentWidth: Dp) -> Unit) {
    val maxHeight = maxHeight
    val maxWidth = maxWidth
    Scrolling(Modifier.fillMaxSize()) {
        // The side padding grows to 64dp only from 1200dp of width upward.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = maxHeight)
                .padding(horizontal = if (maxWidth >= 1200.dp) 64.dp else 48.dp, vertical = 40.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Receives maxWidth, the width before the horizontal padding. At 1000dp the content
            // gets 1000dp, though only 904dp remain inside the 48dp padding on each side.
            content(maxWidth)
        }
    }
}

// ----- Recent list --------------------------------------------------------------------------------------------

@Composable
private fun recentStudyItem(study: RecentStudy, app: BenchApp) {
    Column {
        Say(
            text = study.title,
            maxLines = 2,
            style = type.bodyStrong,
        )
        // Path.of parses the stored string before it is shortened for the host platform.
        Say(
            text = shortPath(Path.of(study.path), app.platform),
            maxLines = 2,
            style = type.tiny,
            color = look.ink2,
        )
    }
}

// ----- Stylised sample data ------------------------------------------------------------------------------------

/** Draws the content, then a thin vertical line down its middle. */
private fun ContentDrawScope.drawSampleDivider(line: Color) {
    // Drawing the content first puts the divider on top of it, not hidden underneath.
    drawContent()
    // Half the measured width in pixels, so 400px wide gives a line at 200px.
    val x = size.width / 2f
    drawLine(
        color = line,
        start = Offset(x, 0f),
        end = Offset(x, size.height),
        strokeWidth = 1.dp.toPx(),
    )
}

private fun SemanticsPropertyReceiver.sampleRegionDescription(t: Texts) {
    contentDescription = t.sampleRegion
}

private fun SemanticsPropertyReceiver.sampleFigureDescription(t: Texts) {
    contentDescription = t.sampleFigureName
}

@Composable
private fun recentCardContent(recent: List<RecentStudy>, app: BenchApp, cardScope: ColumnScope) {
    val t = words
    Heading(t.startRecent, Modifier.padding(horizontal = 10.dp))
    // One row per recent study, so an empty list shows just the heading.
    for (study in recent) Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the row face whatever width the forget button leaves.
        RowFace(false, Modifier.weight(1f), onClick = { app.act { openRecentStudy(app, study) } }) {
            recentStudyItem(study, app)
        }
        SignButton(
            icon = BenchIcons.Close,
            label = t.startForget(study.title),
            tint = look.ink2,
            onClick = { app.store.forget(study.path) },
        )
    }
}

@Composable
private fun problemButtons(problem: OpenProblem, t: Texts, app: BenchApp) = when (problem.kind) {
    OpenProblem.Kind.Missing -> {
        AskButton(t.problemOpenElsewhere) { app.act { chooseAndOpenProblem(app) } }
        AskButton(t.problemForget) { app.forget(problem.path) }
    }
    OpenProblem.Kind.CannotRead, OpenProblem.Kind.CannotWrite ->
        AskButton(t.problemOpenElsewhere) { app.act { chooseAndOpenProblem(app) } }
    OpenProblem.Kind.NoStudy ->
        AskButton(t.problemMakeStudy) { app.act { makeStudyOfProblem(app, problem) } }
}

private fun NewStudyForm.title(value: String, customised: Boolean) {
    title(value)
}

// The fields of the new study card: its name, the place it is made in, and its language.
@Composable
private fun newStudyNameField(texts: Texts, form: NewStudyForm, nameFocus: FocusRequester, app: BenchApp, vState: State<NewStudyForm.View>, scope: ColumnScope) {
    val t = texts
    val v = vState.value
    // Callbacks are remembered per form and app, so recomposing hands TextBox the same
    // lambda instances; pressing Enter on the name creates the study through app.act.
    TextBox(
        FieldView(v.title), t.newStudyName,
        remember(form) { { text, composed -> form.title(text, composed) } },
        Modifier.fillMaxWidth(), type.reading, t.newStudyNameHint,
        singleLine = true,
        focusRequester = nameFocus,
        onEnter = remember(app, form) { { app.act { createNewStudy(app, form) } } },
    )
    // Only one problem is held at a time; name problems show here, while CannotWrite shows
    // under the place.
    when (v.problem) {
        NewStudyForm.Problem.NoName -> Ask(null, t.newStudyNoName, warn = true)
        NewStudyForm.Problem.Exists -> Ask(null, t.newStudyExists, warn = true)
        else -> {}
    }
}

@Composable
private fun newStudyPlaceField(texts: Texts, app: BenchApp, form: NewStudyForm, vState: State<NewStudyForm.View>, scope: ColumnScope) {
    val t = texts
    val v = vState.value
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // weight with fill = false lets a long path shrink rather than push the Choose
        // button out of the row.
        Say(shortPath(v.place, app.platform), Modifier.weight(1f, fill = false))
        QuietButton(t.choose,
            description = "${t.newStudyPlace}: ${t.choose}",
            onClick = remember(app, form) { { app.act { choosePlaceForNewStudy(app, form) } } })
    }
    // Nothing is shown while folder is null.
    v.folder?.let {
        Say(t.newStudyWillMake(shortPath(it, app.platform)),
            style = type.small, color = look.ink2)
    }
    if (v.problem == NewStudyForm.Problem.CannotWrite) Ask(null, t.newStudyCannotWrite, warn = true)
}

@Composable
private fun newStudyLanguageField(texts: Texts, form: NewStudyForm, vState: State<NewStudyForm.View>, scope: ColumnScope) {
    val v = vState.value
    LanguageChoices(texts.newStudyLanguage, v.language, remember(form) { newStudyLanguage(form) })
}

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
    vState: State<NewStudyForm.View>,
) {
    Card(modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(), padding = 32.dp, gap = 24.dp) {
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
        Wrap(gap = 12) {
            // The click handler is remembered with app and form as keys, so a new form yields a
            // new lambda and the click uses the current form rather than one captured in an
            // earlier composition.
            MainButton(
                text = if (form.isSample) texts.sampleCopy else texts.newStudyCreate,
                onClick = remember(app, form) { { app.act { createNewStudy(app, form) } } },
            )
            // Keyed only on app, since going back does not read the form.
            QuietButton(text = texts.back, height = 44.dp, onClick = remember(app) { { app.back() } })
        }
    }
}
