package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.Dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureView
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.records.FigureKind
import com.bradania.bench.workbench.Setting
import com.bradania.bench.workbench.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Message
import com.bradania.bench.workbench.SaveState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.ui.semantics.semantics
import com.bradania.bench.desktop.state.FieldView
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bradania.bench.desktop.state.RecordItem
import com.bradania.bench.workbench.Note
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.graphics.Color
import com.bradania.bench.workbench.Preview
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import com.bradania.bench.workbench.DataView
import com.bradania.bench.workbench.RichRun
import com.bradania.bench.workbench.RichText
import androidx.compose.material.OutlinedButton
import com.bradania.bench.workbench.GroupRow
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.runtime.MutableState
import com.bradania.bench.desktop.state.FigureNews
import com.bradania.bench.workbench.OutsideChange
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import com.bradania.bench.workbench.LegendView
import androidx.compose.foundation.text.selection.SelectionContainer
import com.bradania.bench.workbench.LegendStatus
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.saveable.rememberSaveable
import com.bradania.bench.workbench.SettingView
import com.bradania.bench.workbench.Analysis

/** Settings placed straight on the page. */
private val PLACED = setOf<Setting<*>>(
  Settings.title, Settings.bar, Settings.centerOf, Settings.error,
  Settings.marks, Settings.confidence, Settings.y.title, Settings.preset,
  Settings.width, Settings.formats, Settings.scripts, Settings.writeSourceData,
  Settings.language, Settings.panelColumns,
)

/** Colour swatches (friendly to colour-blind readers). */
private val SWATCHES = listOf(
  "#E69F00", "#56B4E9", "#009E73", "#F0E442", "#0072B2",
  "#D55E00", "#CC79A7", "#000000", "#7F7F7F",
)

/** Shows the page for the open figure view. */
@Composable
fun FigureScreen(
  app: BenchApp,
  study: Study,
  folder: StudyView,
  work: FigureWork,
  view: FigureView,
  width: Dp,
) {
  // The kind comes from the live editor state, so the page switches screens whenever an edit
  // changes it.
  val state by work.editor.state.collectAsState()

  // The tests view has its own screen.
  if (view == FigureView.Tests) {
    // Returning right after keeps exactly one screen on the page.
    TestChoiceScreen(app, study, work, state)
    return
  }
  // Export and panel figures go to the export screen.
  if (view == FigureView.Export || state.kind == FigureKind.Panels) {
    // Tests is checked first, so a panel figure in the tests view still gets the tests screen. Any
    // other view of a panel figure opens the export screen.
    ExportScreen(app, study, folder, work, state, width)
    return
  }

  // This covers every other view of a figure that is not a panel figure.
  FigurePage(app, study, folder, work, state, width)
}

/** The save status, followed by undo and redo buttons naming the step they act on. */
@Composable
private fun SaveLine(work: FigureWork, s: FigureState, modifier: Modifier) {
    val texts = words
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        val line = when (val saving = s.saving) {
            SaveState.Saved -> texts.ui("figure.saved")
            // A queued save and one in progress show the same text.
            SaveState.Pending, SaveState.Saving -> texts.ui("figure.saving")
            is SaveState.Failed -> plain(texts.say(saving.why))
            SaveState.Waiting -> plain(texts.say(Message("save.waiting")))
        }
        // A failed save is drawn in look.ink, while every other state uses look.ink2, so a failure
        // stands out from routine status.
        Say(line, style = type.tiny, color = if (s.saving is SaveState.Failed) look.ink else look.ink2)
        // The button is left out entirely, not disabled, when there is no undo step.
        s.undo?.let { SignButton(BenchIcons.Undo, texts.ui("figure.undoNamed", "what" to texts.undoName(it)), size = 28.dp, tint = look.ink2) { work.editor.undo() } }
        // Redo labels are named through undoName too, so both buttons word a step the same way.
        s.redo?.let { SignButton(BenchIcons.Redo, texts.ui("figure.redoNamed", "what" to texts.undoName(it)), size = 28.dp, tint = look.ink2) { work.editor.redo() } }
    }
}

/** The readable name of an undo step: the setting's name when the label is a setting id,
 *  otherwise the "undo." word for the longest dotted prefix of the label that has one,
 *  otherwise the label itself. */
fun Texts.undoName(label: String): String =
    Settings.all.firstOrNull { it.id == label }?.let { settingName(it) }
        ?: label.split('.').indices.reversed()
            .map { (0..it).joinToString(".") { i -> label.split('.')[i] } }
            .firstOrNull { hasWord("undo.$it") }?.let { word("undo.$it") }
        ?: label

/**
 * One figure page: the header, then the notices and the figure body below it.
 * Cmd/Ctrl+Z undoes in the figure editor, Cmd/Ctrl+Shift+Z redoes.
 */
@Composable
private fun FigurePage(
    app: BenchApp,
    study: Study,
    folder: StudyView,
    work: FigureWork,
    s: FigureState,
    width: Dp,
) {
    // Any non-null readOnly value makes the editor read-only; the value itself is not inspected
    // here.
    val isReadOnly = s.readOnly != null
    Column(
        Modifier.onKeyEvent(
            remember(work) {
                { e: KeyEvent ->
                    val command = e.isMetaPressed || e.isCtrlPressed
                    // Only key-down counts, so releasing the chord does not undo a second time;
                    // either Meta or Ctrl serves as the command key.
                    if (e.type == KeyEventType.KeyDown && command && e.key == Key.Z) {
                        // The undo or redo result becomes the handler's result, so it decides
                        // whether the key event is consumed or keeps propagating.
                        if (e.isShiftPressed) work.editor.redo() else work.editor.undo()
                    } else {
                        // Any other key is left unconsumed so it still reaches other handlers.
                        false
                    }
                }
            }
        )
    ) {
        FigureHeader(app, study, folder, work, s)
        Column(
            Modifier.padding(start = 32.dp, end = 32.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FigureNotices(app, study, work, s)
            BoxWithConstraints {
                FigureBody(app, study, work, s, isReadOnly)
            }
        }
    }
}

/** The editable title of a figure, with its actions and its save line. */
@Composable
fun FigureHeader(
    app: BenchApp,
    study: Study,
    folder: StudyView,
    work: FigureWork,
    s: FigureState,
    back: (@Composable () -> Unit)? = null,
    actions: Boolean = true,
) {
    val t = words
    // The start padding is reduced by BARE, and each child adds BARE back, so the title text lines
    // up at 32.dp while the field's own area reaches into the margin.
    Column(
        Modifier.padding(start = 32.dp - BARE, top = 20.dp, end = 32.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // the way back, when one is given
        if (back != null) {
            Box(Modifier.padding(horizontal = BARE), contentAlignment = Alignment.TopStart) { back() }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A figure with no title shows an empty field.
            val title = s.title ?: ""
            // our own view of the title, answering as we type
            var revision by remember(work) { mutableStateOf(0) }
            // The local text and revision are reset whenever a different figure's work is shown.
            var shown by remember(work) { mutableStateOf(title) }
            // Comparing plain forms means a change elsewhere that differs only in formatting does
            // not replace the text being typed.
            LaunchedEffect(title) {
                // adopt a title changed elsewhere, unless the pending undo is the title's own
                if (plain(title) != plain(shown) && s.undo != Settings.title.id) {
                    shown = title
                    // The new revision tells the field to take the replaced text.
                    revision++
                }
            }
            TextBox(
                FieldView(shown, revision),
                t.ui("figure.title"), { text, final -> onTextChange(work, { shown }, { shown = it }, text, final) },
                // the field takes the row's spare width
                Modifier.weight(1f).semantics { markTitle() },
                type.title,
                s.name, singleLine = true, bare = true,
                enabled = s.readOnly == null,
                padding = PaddingValues(horizontal = BARE, vertical = 4.dp),
            )
            if (actions) {
                Wrap(Modifier.padding(top = 4.dp)) {
                    ExportButton(app, study, folder, work, s, t)
                }
            }
        }
        // BARE aligns the save line with the title text.
        SaveLine(work, s, Modifier.padding(horizontal = BARE))
    }
}

/** Takes the typed title as shown and records it in the editor. */
private fun onTextChange(work: FigureWork, shown: () -> String, setShown: (String) -> Unit, text: String, final: Boolean) {
    setShown(text)
    work.did(work.editor.type(Settings.title, text))
}

/** Marks the title field as the page's heading. */
private fun SemanticsPropertyReceiver.markTitle() {
    heading()
}

/**
 * Menu button that links the figure to a writable, non-draft record of the folder. Records already
 * holding the figure stay listed but disabled, marked as linked.
 */
@Composable
private fun LinkButton(app: BenchApp, study: Study, folder: StudyView, work: FigureWork, s: FigureState) {
    val t = words
    val menuOpen = remember { mutableStateOf(false) }
    val options = folder.records.filter { it.record.isWritable && !it.record.isDraft }
    // The figure's current record, if any, is listed first
    val open = s.record?.let { f -> options.filter { it.file == f } } ?: emptyList()
    // The current record comes first; removing it from the rest keeps it from being listed twice.
    val lines = (open + (options - open.toSet())).map { ri: RecordItem ->
        MenuLine(
            ri.title, if (work.name in ri.record.figures) t.ui("figure.linked", "title" to ri.title) else null,
            enabled = work.name !in ri.record.figures,
            onClick = remember(app, work, ri) { { app.act { linkToItem(work, ri) } } },
        )
    }
    // Read-only or draft figures get no button; the remember calls above still run on every pass.
    if (s.readOnly != null || s.isDraft) return
    Menu(
        open = menuOpen.value, onDismiss = { menuOpen.value = false },
        lines = lines.ifEmpty { listOf(MenuLine(t.ui("figure.noRecords"), enabled = false, onClick = {})) },
    ) {
        LinkOpenButton(t, menuOpen)
    }
}

/** Distinct notes to render on the figure: every note shown by a setting
 * that has a view in [s], plus the figure's own notes placed at "test",
 * "fit" or a "data." place other than "data.n_is" (the latter only when
 * the figure has data). */
private fun placedNotes(s: FigureState): Set<Note> =
    Settings.all.mapNotNull { s[it] }.flatMap { it.notes }.toSet() +
        s.notes.filter {
            // A note with a null place falls to the else branch and is dropped; adding to the set
            // drops notes a setting already shows.
            when (it.place) {
                "test", "fit" -> true
                else -> it.place?.startsWith("data.") == true &&
                    it.place != "data.n_is" && s.data != null
            }
        }

@Composable fun ColumnScope.PreviewSheet(preview: Preview, name: String, most: Dp) {
  val t = words
  val scene = preview.scene
  // The sheet is padded only in the dark look.
  Box(
    Modifier.align(Alignment.CenterHorizontally)
      .widthIn(max = most)
      .fillMaxWidth()
      .background(Paper, ControlShape)
      .padding(if (look.isDark) 12.dp else 0.dp)
      .semantics { previewSemantics(t, name) },
    contentAlignment = Alignment.TopStart,
  ) {
    if (scene != null) {
      // The height follows the scene's own proportions in points, so a 595 by 842 pt scene is
      // drawn at a ratio of about 0.71.
      Drawing(
        scene,
        Modifier.fillMaxWidth().aspectRatio((scene.widthPt / scene.heightPt).toFloat()),
      )
    } else {
      // With no scene there are no proportions to use, so the placeholder takes a fixed 1.4 ratio.
      Box(Modifier.fillMaxWidth().aspectRatio(1.4f), contentAlignment = Alignment.Center) {
        Say(
          t.ui(
            if (preview.isDrawing) "figure.drawing" else "figure.noPicture",
          ),
          style = type.small,
          color = Color(0xFF505A65),
        )
      }
    }
  }

  // The width line between two rules: the journal's width when a journal and its width are known,
  // otherwise the figure's own width in millimetres.
  preview.widthMm?.let { mm ->
    Row(
      Modifier.align(Alignment.CenterHorizontally)
        .widthIn(max = most)
        .fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // These two rules have equal weight, so they share the leftover width and keep the label
      // centred.
      Box(Modifier.weight(1f).height(1.dp).background(look.choice))
      val width = preview.journalWidth
      // The journal line rounds to whole millimetres, while the figure's own width keeps one
      // decimal: 84.56 mm shows as 85 against a journal but 84.6 on its own.
      val label =
        if (preview.journal != null && width != null) t.ui(
          "figure.widthOf",
          "mm" to Math.round(mm).toDouble(),
          "journal" to preview.journal,
          "width" to width.id,
        )
        else t.ui("figure.widthOwn", "mm" to Math.round(mm * 10) / 10.0)
      Say(label, style = type.tiny, color = look.ink2)
      Box(Modifier.weight(1f).height(1.dp).background(look.choice))
    }
  }

  // Only when a scene exists; without one, the placeholder above already shows the same
  // "figure.drawing" text, so it would appear twice.
  if (preview.isDrawing && scene != null) {
    Say(t.ui("figure.drawing"), style = type.tiny, color = look.ink2)
  }

  if (preview.isOfBefore) {
    Ask(null, t.ui("figure.ofBefore"), quiet = true)
  }
}

/** A read-only rendering of [text]'s markup. */
@Composable
fun RichTextView(text: RichText) {
    val colors = look
    val types = type
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        for (paragraph in text.paragraphs) {
            // Rebuilt only when the paragraph or the type set changes, not on every recomposition.
            val shown = remember(paragraph, types) {
                buildAnnotatedString {
                    // The face is picked once from the whole paragraph's joined text and pushed
                    // under every span; when it is null, the spans keep the base style.
                    types.face(paragraph.joinToString("") { it.text })?.let { pushStyle(it) }
                    for (span in paragraph) {
                        withStyle(spanOf(span)) {
                            append(span.text)
                        }
                    }
                }
            }
            BasicText(shown, style = type.small.copy(color = colors.ink, lineHeight = 1.75.em))
        }
    }
}

private fun spanOf(run: RichRun): SpanStyle {
    // Null weight and style leave the span to inherit them from the pushed face or the base style.
    val weight = if (run.isBold) FontWeight.Bold else null
    val italic = if (run.isItalic) FontStyle.Italic else null
    // Superscript and subscript shift the baseline and shrink the text.
    val baseline = when (run.place) {
        RichRun.Place.Above -> BaselineShift.Superscript
        RichRun.Place.Below -> BaselineShift.Subscript
        RichRun.Place.Line -> null
    }
    // Raised and lowered runs render at three quarters of the surrounding size, so 16sp becomes
    // 12sp; line runs keep the inherited size.
    val size = if (run.place == RichRun.Place.Line) TextUnit.Unspecified else 0.75.em
    return SpanStyle(fontSize = size, fontWeight = weight, fontStyle = italic, baselineShift = baseline)
}


// *
// * A study's figure: the test matrix above, the design controls editing
// * what it names, the canvas ranking beside it. Disabled controls
// * explain themselves.
// *


@Composable
private fun Aside(app: BenchApp, study: Study, work: FigureWork, s: FigureState, isReadOnly: Boolean, modifier: Modifier) {
    val t = words
    Card(modifier, padding = 20.dp, gap = 14.dp) { AsideCard(t, s, app, study, work, isReadOnly) }
}

@Composable
private fun TestPart(app: BenchApp, study: Study, work: FigureWork, s: FigureState, isReadOnly: Boolean) {
    val t = words
    // Panels have no test to show.
    if (s.kind == FigureKind.Panels) {
        return
    }
    Part(t.ui("figure.test"), action = { TestLink(isReadOnly, s, t, app, study, work) }) {
        testPartContent(s, t, work, app, study, isReadOnly)
    }
}

/** Opens the figure's tests view, where a test is chosen. */
internal fun openTests(app: BenchApp, study: Study, work: FigureWork) =
    app.act { study.openFigure(work.name, FigureView.Tests) }

// Parses an RGB hex string, with or without a leading '#', into an opaque colour.
fun colourOf(hex: String?): Color? {
    // The alpha byte is forced to opaque, so "ff8800" parses to 0xFF8800 and becomes 0xFFFF8800.
    // Null input or any non-hex character gives null rather than a colour.
    return hex?.removePrefix("#")?.toLongOrNull(16)?.let { Color(0xFF000000L or it) }
}

@Composable
private fun Groups(work: FigureWork, rows: List<GroupRow>, isReadOnly: Boolean) {
    val t = words
    // Keyed by the group's name, so a moved row keeps its own box.
    for ((i, group) in rows.withIndex()) key(group.name) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ColourDot(work, group, isReadOnly)
            // When the label changes from outside the field, the shown text follows it and the
            // revision is bumped so the field takes the new text.
            var rev by remember(work, group.name) { mutableStateOf(0) }
            // Keyed on the group name, so each group keeps its own text and revision.
            val shownState = remember(work, group.name) { mutableStateOf(group.label) }
            var shown by shownState
            // Text the user typed comes back as the same label it already shows, so the revision
            // stays put and the field is not re-seeded mid-typing.
            LaunchedEffect(group.label) {
                if (group.label != shown) {
                    shown = group.label
                    rev = rev + 1
                }
            }
            TextBox(
                FieldView(shown, rev),
                t.ui("figure.groupName", "name" to group.name),
                { text, flag ->
                    shown = text
                    onLabelChanged(work, group, shownState, text, flag)
                },
                Modifier.weight(1f),
                type.small,
                group.name,
                enabled = !isReadOnly,
                padding = PaddingValues(horizontal = 10.dp, vertical = 7.dp),
            )
            if (!isReadOnly && rows.size > 1) {
                SignButton(
                    BenchIcons.Up, t.ui("figure.earlier", "name" to group.name),
                    size = 28.dp, tint = if (i == 0) look.choice else look.ink2,
                ) { if (i > 0) work.did(work.editor.moveGroup(group.name, i - 1)) }
                SignButton(
                    BenchIcons.Down, t.ui("figure.later", "name" to group.name),
                    size = 28.dp, tint = if (i == rows.lastIndex) look.choice else look.ink2,
                ) { if (i < rows.lastIndex) work.did(work.editor.moveGroup(group.name, i + 1)) }
            }
        }
        // Rows without a colour problem show no message.
        group.typedColour?.let { Ask(null, plain(t.say(it.problem)), quiet = true) }
    }
}

/**
 * A group's coloured dot. Clicking it opens the colour popup below the dot, unless the view is
 * read-only or the group has no colour.
 */
@Composable
private fun ColourDot(work: FigureWork, group: GroupRow, isReadOnly: Boolean) {
    val t = words
    val isOpenState = remember { mutableStateOf(false) }
    var isOpen by isOpenState

    // Shared with ring and the clickable, so the ring reacts to the same press, hover and focus
    // events; with indication set to null, that ring is the only visual feedback.
    val interactions = remember { MutableInteractionSource() }
    // The outer Box holds both the dot and the popup, so the popup is positioned against the dot's
    // bounds.
    Box {
        // While disabled, onClick never runs, so isOpen stays false for read-only views and
        // colourless groups.
        Box(
            modifier =
                Modifier
                    .size(28.dp)
                    .ring(interactions, radius = 14.dp)
                    .clip(ControlShape)
                    .clickable(
                        interactionSource = interactions,
                        indication = null,
                        role = Role.Button,
                        enabled = !isReadOnly && group.colour != null,
                        onClick = remember { { isOpen = true } },
                    ).semantics(
                        properties =
                            remember(t, group) {
                                { semantics: SemanticsPropertyReceiver -> groupDescription(t, group, semantics) }
                            },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            Dot(colourOf(group.colour))
        }
        if (isOpen) {
            // Focusable, so a click outside dismisses it.
            Popup(
                popupPositionProvider = Below,
                onDismissRequest = remember { { isOpen = false } },
                properties = PopupProperties(focusable = true),
            ) {
                // onClose lets the popup close itself, with the same effect as a click outside.
                ColourDotColumn(group, t, work, isOpenState)
            }
        }
    }
}

// The settings not placed elsewhere on the screen, gathered in one panel to expand, so each
// setting appears exactly once.
@Composable private fun More(work: FigureWork, s: FigureState, isReadOnly: Boolean) {
    val t = words
    // Keyed on work, so the panel closes again whenever a different FigureWork is shown.
    val isOpen = remember(work) { mutableStateOf(false) }
    // Settings with no view in the figure state are dropped, so they never reach the panel or the
    // warning check.
    val views = Settings.all.filter { it !in PLACED }.mapNotNull { s[it] }
    // Flag the panel when any listed setting has an error note or a typed value.
    val withNotes = views.any { v -> v.notes.any { it.level == Note.Level.Error } || v.typed != null }
    Part(null) { MoreContent(t, withNotes, isOpen, views, work, isReadOnly) }
}

/**
 * Layout breakpoint: at or above this width the aside sits beside the figure column, below it they
 * stack.
 */
private val WIDE = 860.dp

/** The figure page's body: the figure column and the aside side by side on wide windows, stacked otherwise. */
@Composable
private fun BoxWithConstraintsScope.FigureBody(
  app: BenchApp,
  study: Study,
  work: FigureWork,
  s: FigureState,
  isReadOnly: Boolean,
) {
  // Measured against the space this box actually gets inside the page.
  if (maxWidth >= WIDE) {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
      FigureColumn(app, study, work, s, isReadOnly, Modifier.weight(3f))
      // Weights split the row 3 to 1.45 after the 24dp gap; the aside also asks for at least
      // 300dp.
      Aside(
        app,
        study,
        work,
        s,
        isReadOnly,
        Modifier.weight(1.45f).widthIn(min = 300.dp),
      )
    }
  } else {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
      FigureColumn(app, study, work, s, isReadOnly, Modifier.fillMaxWidth())
      Aside(app, study, work, s, isReadOnly, Modifier.fillMaxWidth())
    }
  }
}

/** The figure column: the preview, the legend, the data and the notes placed nowhere else. */
@Composable
private fun FigureColumn(app: BenchApp, study: Study, work: FigureWork, s: FigureState, isReadOnly: Boolean, modifier: Modifier) {
  val t = words
  val placed = placedNotes(s)
  // Errors are listed under the preview; the other notes placed nowhere get their own card.
  val others = s.notes.filter { it !in placed && it.level != Note.Level.Error }
  Column(modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
    Card(Modifier.fillMaxWidth()) { PreviewCard(s, work, app, study) }
    Card(Modifier.fillMaxWidth()) { LegendCard(s, work, app, isReadOnly, this) }
    s.data?.let { DataCard(work, s, it, isReadOnly) }
    if (others.isNotEmpty()) Card(Modifier.fillMaxWidth()) { OtherNotesCard(t, work, others, app, study) }
  }
}

/**
 * What the figure's file and the last run say: read-only, a draft to confirm, a change made
 * outside, a refusal, further messages, or the record just linked.
 */
@Composable
internal fun FigureNotices(app: BenchApp, study: Study, work: FigureWork, s: FigureState) {
  val t = words
  val news by work.news.collectAsState()
  s.readOnly?.let { Ask(null, plainMessage(t, it).toString(), quiet = true) }
  if (s.isDraft && s.readOnly == null) {
    Ask(t.ui("figure.draftTitle"), t.ui("figure.draftBody")) { ConfirmDraftButton(t, work) }
  }
  s.outside?.let { outside ->
    Ask(
      t.ui(if (outside.isGone) "figure.outsideGone" else "figure.outsideChanged"),
      outside.cannotKeepMine?.let { plainMessage(t, it).toString() },
      warn = outside.cannotKeepMine != null,
    ) { OutsideChangeButtons(outside, t, work) }
  }
  when (val n = news) {
    is FigureNews.Refused -> Ask(null, plainMessage(t, n.why).toString(), warn = true)
    is FigureNews.Also -> n.what.forEach { Ask(null, plainMessage(t, it).toString(), quiet = true) }
    is FigureNews.Linked -> Ask(null, t.ui("figure.linkedTo", "title" to n.title)) { OpenRecordButton(t, app, study, n) }
    // Export news is shown on the export screen itself.
    else -> Unit
  }
}

/**
 * Header actions: the link button, followed by the quieter export button (figure.export).
 */
@Composable private fun ExportButton(
    app: BenchApp, study: Study, folder: StudyView, work: FigureWork, s: FigureState, t: Texts,
) {
    LinkButton(app, study, folder, work, s)
    QuietButton(t.ui("figure.export"), height = 40.dp, onClick = { app.act { openExportFigure(study, work) } })
}

/** The button that opens the link dialog. */
@Composable private fun LinkOpenButton(t: Texts, isOpen: MutableState<Boolean>) {
    // This button only sets the flag to true and never clears it.
    MainButton(t.ui("figure.link"), height = 40.dp, onClick = { isOpen.value = true })
}

@Composable private fun ConfirmDraftButton(t: Texts, work: FigureWork) {
    // The editor's result goes through work.did, unlike keepMine and takeTheirs, which are called
    // directly.
    AskButton(t.ui("figure.confirmDraft")) { work.did(work.editor.confirmDraft()) }
}

@Composable private fun OutsideChangeButtons(outside: OutsideChange, t: Texts, work: FigureWork) {
    // Keeping one's own version is only offered when nothing prevents it.
    if (outside.cannotKeepMine == null) {
        AskButton(t.ui("figure.keepMine")) { work.editor.keepMine() }
    }
    // Taking their version is always offered, whatever cannotKeepMine holds.
    AskButton(t.ui("figure.takeTheirs")) { work.editor.takeTheirs() }
}

private fun plainMessage(t: Texts, message: Message): CharSequence = plain(t.say(message))

@Composable private fun OpenRecordButton(t: Texts, app: BenchApp, study: Study, n: FigureNews) {
    AskButton(t.ui("figure.openRecord")) { app.act { openLinkedRecord(study, n) } }
}

@Composable private fun ColumnScope.PreviewCard(s: FigureState, work: FigureWork, app: BenchApp, study: Study) {
    // Falls back to the name when the figure has no title.
    PreviewSheet(s.preview, s.title ?: s.name, 560.dp)
    val placed = placedNotes(s)
    // Notes that are not placed on the preview; the errors among them are listed one by one.
    val left = s.notes.filter { it !in placed }
    // Each error gets its own SettingNotes block holding a one-item list. Leftover notes of other
    // levels are not shown in this card. For example, leftovers of [warning, error A, error B]
    // give two blocks, and the warning is dropped here.
    for (note in left.filter { it.level == Note.Level.Error }) {
        SettingNotes(work, listOf(note)) { openTests(app, study, work) }
    }
}

@Composable private fun ColumnScope.OtherNotesCard(
    t: Texts, work: FigureWork, others: List<Note>, app: BenchApp, study: Study,
) {
    Heading(t.ui("figure.notes"), style = type.bodyStrong, color = look.ink)
    SettingNotes(work, others) { openTests(app, study, work) }
}

/**
 * The language setting change is recorded through work.did, like other editor changes.
 */
private fun changeLanguage(work: FigureWork, to: String) = work.did(work.editor.set(Settings.language, to))

/** Marks the preview as an image described by the figure's name. */
private fun SemanticsPropertyReceiver.previewSemantics(t: Texts, name: String) {
    contentDescription = t.figureName(plain(name))
    role = Role.Image
}

@Composable
private fun offerButton(legend: LegendView, readOnly: Boolean, t: Texts, app: BenchApp, work: FigureWork) {
    // The rewrite button shows only when a legend is offered and the screen is editable.
    if (legend.offered != null && !readOnly) {
        val label = t.ui("figure.rewrite")
        // Remembered per app and work, so recomposition passes AskButton the same callback until
        // either of them changes.
        val rewrite = remember(app, work) { { app.act { rewriteLegendOrRefuse(work) } } }
        AskButton(label, rewrite)
    }
}

@Composable
private fun legendText(legend: LegendView) {
    RichTextView(legend.text)
}

@Composable
private fun ColumnScope.ownTextField(
    t: Texts,
    shown: MutableState<String>,
    work: FigureWork,
    readOnly: Boolean,
    tick: MutableState<Int>,
) {
    // Each edit first updates the shown text, then records setOwnText through work.did. The second
    // callback argument is ignored.
    TextBox(
        FieldView(shown.value, tick.value),
        t.ui("figure.own"),
        remember(shown, work) { { text: String, _: Boolean -> shown.value = text; work.did(work.editor.setOwnText(text)) } },
        Modifier.fillMaxWidth(),
        type.body,
        minLines = 2,
        enabled = !readOnly,
    )
}

@Composable
private fun keepButtons(t: Texts, work: FigureWork) {
    // keepOwnText(true) keeps the user's own text, and keepOwnText(false) takes the other text.
    AskButton(t.ui("figure.keepMine"), remember(work) { { work.editor.keepOwnText(true) } })
    AskButton(t.ui("figure.takeTheirs"), remember(work) { { work.editor.keepOwnText(false) } })
}

@Composable
private fun LegendCard(
    figure: FigureState,
    work: FigureWork,
    app: BenchApp,
    isReadOnly: Boolean,
    card: ColumnScope,
) {
    val t = words
    val legend = figure.legend

    val copied = remember { mutableStateOf(false) }
    // Restarts whenever the "copied" flag flips.
    LaunchedEffect(copied.value) {
        resetLegendCopied(copied)
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Heading(
            t.ui("figure.legend"),
            Modifier.weight(1f),
            type.reading.copy(fontWeight = FontWeight.SemiBold),
            look.ink,
        )
        figure.get(Settings.language)
            ?.takeIf { it.refusal == null }
            ?.let { language ->
                Pick(
                    t.settingName(Settings.language),
                    t.choiceName(Settings.language, language.value),
                    language.choices.map { PickLine(it.value, t.choiceName(Settings.language, it.value)) },
                    Modifier.widthIn(min = 110.dp),
                    isEnabled = !isReadOnly,
                    height = 34.dp,
                    onPick = remember(work) { { value -> changeLanguage(work, value); Unit } },
                )
            }
        QuietButton(
            if (copied.value) t.ui("figure.copied") else t.ui("figure.copy"),
            height = 34.dp,
            onClick = remember(app, legend) {
                {
                    // Puts both the plain and the HTML form of the whole legend on the clipboard.
                    app.platform.copy(legend.whole.plain, legend.whole.html)
                    copied.value = true
                }
            },
        )
    }

    when (legend.status) {
        // These two statuses share one prompt with content from legendAskContent. Unreadable below
        // gets only a message.
        LegendStatus.EditedByHand, LegendStatus.NoPart -> Ask(
            null,
            t.ui(
                if (legend.status == LegendStatus.EditedByHand) "figure.editedByHand"
                else "figure.noPart"
            ),
            warn = true,
        ) { offerButton(legend, isReadOnly, t, app, work) }
        LegendStatus.Unreadable -> Ask(
            null,
            t.ui("figure.legendUnreadable"),
            warn = true,
        )
        LegendStatus.Off -> Say(t.ui("figure.legendOff"), style = type.small, color = look.ink2)
        // An automatic legend needs no notice, so nothing is shown.
        LegendStatus.Automatic -> Unit
    }

    if (legend.isOfBefore) {
        Say(
            t.ui("figure.legendOfBefore"), style = type.tiny, color = look.ink2,
        )
    }
    // Text made only of whitespace counts as empty. Shown text is trimmed.
    if (legend.ownBefore.isNotBlank()) {
        Column {
            Say(t.ui("figure.ownBefore"), style = type.tiny, color = look.ink2)
            Say(legend.ownBefore.trim(), style = type.small)
        }
    }
    if (!legend.text.isEmpty()) {
        SelectionContainer { legendText(legend) }
    }

    val own = legend.own
    // Keyed on work, so switching to another work resets the revision counter and starts the shown
    // text from that legend's own text.
    val revision = remember(work) { mutableStateOf(0) }
    val shown = remember(work) { mutableStateOf(own) }
    // Reruns whenever the legend's own text changes, so the shown text is brought back in line
    // with it.
    LaunchedEffect(own) {
        updateLegendShown(own, figure, shown, revision)
    }
    Labeled(t.ui("figure.own"), labelStyle = type.small, labelColor = look.ink2) {
        ownTextField(t, shown, work, isReadOnly, revision)
    }

    legend.ownOutside?.let { outside ->
        Ask(t.ui("figure.ownOutside"), outside) {
            keepButtons(t, work)
        }
    }
}

/* The data card: a fold titled with the data file's name; open, it shows
   the rows used, the data notes and the left-out rows, each of which can
   be taken in again when it has a reason and the figure is editable. */
@Composable
private fun DataCard(work: FigureWork, s: FigureState, data: DataView, isReadOnly: Boolean) {
    val t = LocalTexts.current
    // The fold starts open, and `rememberSaveable` keeps its state across recomposition.
    var isOpen by rememberSaveable { mutableStateOf(true) }
    Card {
        // Only the text after the last '/' is shown. A name with no '/' shows whole.
        Fold(t.ui("figure.data") + " \u00b7 " + data.file.substringAfterLast('/'), isOpen) { isOpen = !isOpen }
        if (!isOpen) return@Card
        // The count line needs both numbers. If either is unknown, the line is omitted rather than
        // showing a partial count.
        if (data.rowsUsed != null && data.rowsInFile != null) {
            Say(
                t.ui("figure.dataRows", "used" to data.rowsUsed, "all" to data.rowsInFile),
                style = type.small,
                color = look.ink2,
            )
        }
        // Only notes placed under "data." reach the data card. A null place fails the test because
        // `?.startsWith` gives null, not true. "data.n_is" is left out by name.
        SettingNotes(work, s.notes.filter { it.place?.startsWith("data.") == true && it.place != "data.n_is" })
        if (data.leftOut.isNotEmpty()) {
            Heading(t.ui("figure.leftOut"))
            for (c in data.leftOut) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Say(
                            t.ui("figure.leftOutLine", "row" to c.row, "column" to c.column, "text" to c.text),
                            style = type.small,
                        )
                        Say(c.reason ?: t.ui("figure.leftOutMissing"), style = type.tiny, color = look.ink2)
                    }
                    // A left-out row with no reason shows the missing-reason text and gets no
                    // take-in link, even when the figure is editable.
                    if (c.reason != null && !isReadOnly) {
                        Link(t.ui("figure.takeIn")) {
                            work.did(work.editor.takeInAgain(c.row, c.column))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AsideKindPane(
    state: FigureState, texts: Texts, isReadOnly: Boolean, work: FigureWork,
) {
    val kind = state.kind
    // Shows "—" while no kind is chosen. Each line's hint is only the offer's first saying, and
    // the picker is disabled when read-only.
    Pick(
        name = texts.ui("figure.kind"),
        chosen = kind?.let { texts.word("kind." + it.id) } ?: "—",
        lines = state.kinds.map { offer ->
            PickLine(
                value = offer.kind,
                text = texts.word("kind." + offer.kind.id),
                detail = offer.says.firstOrNull()?.let { plain(texts.say(it)) },
                refusal = offer.refusal?.let { plain(texts.say(it)) },
            )
        },
        modifier = Modifier.fillMaxWidth(),
        isEnabled = !isReadOnly,
    ) { picked -> work.did(work.editor.setKind(picked)) }
    // The bar setting is shown only when it isn't refused.
    state.get(Settings.bar)?.takeIf { it.refusal == null }?.let { bar ->
        SettingRow(work, bar, isReadOnly = isReadOnly)
    }
}

@Composable
private fun AsideRefusalPane(
    centre: SettingView<*>,
    work: FigureWork,
    isReadOnly: Boolean,
    error: SettingView<*>,
) {
    if (centre.refusal != null) {
        // When the centre setting is refused, its refusal text replaces both the centre and error
        // rows, so the error row's own refusal is never consulted here.
        Said(centre.refusal!!, style = type.small, color = look.ink2)
    } else {
        // The centre and error rows split the width equally and hide their labels, so they read as
        // one paired setting.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SettingRow(work, centre, modifier = Modifier.weight(1f), showLabel = false, isReadOnly = isReadOnly)
            SettingRow(work, error, modifier = Modifier.weight(1f), showLabel = false, isReadOnly = isReadOnly)
        }
    }
}

@Composable
private fun AsideGroups(work: FigureWork, state: FigureState, isReadOnly: Boolean) {
    Groups(work, state.groups, isReadOnly)
}

@Composable
private fun AsideConditions(work: FigureWork, state: FigureState, isReadOnly: Boolean) {
    Groups(work, state.conditions, isReadOnly)
}

@Composable
private fun AsideSetting(work: FigureWork, setting: SettingView<*>, isReadOnly: Boolean,) {
    SettingRow(work, setting, isReadOnly = isReadOnly)
}

// Declared elsewhere in this file:
//   fun openTests(app: BenchApp, study: Study, work: FigureWork)
//   private fun Aside(app: BenchApp, study: Study, work: FigureWork, state: FigureState, isReadOnly: Boolean, modifier: Modifier)
//   private fun TestPart(app: BenchApp, study: Study, work: FigureWork, state: FigureState, isReadOnly: Boolean)
//   private fun More(work: FigureWork, state: FigureState, isReadOnly: Boolean)
//   private fun KindContent(state: FigureState, texts: Texts, isReadOnly: Boolean, work: FigureWork)
//   private fun CentreErrorContent(centre: SettingView, work: FigureWork, isReadOnly: Boolean, error: SettingView)
//   private fun GroupsContent(work: FigureWork, state: FigureState, isReadOnly: Boolean)
//   private fun ConditionsContent(work: FigureWork, state: FigureState, isReadOnly: Boolean)
//   private fun TitleContent(work: FigureWork, title: SettingView, isReadOnly: Boolean)

/** The side panel's card: kind, centre and error, tests, groups, conditions, title and the rest. */
@Composable
private fun ColumnScope.AsideCard(
    texts: Texts,
    state: FigureState,
    app: BenchApp,
    study: Study,
    work: FigureWork,
    isReadOnly: Boolean,
) {
    Part(texts.ui("figure.kind"), true) { AsideKindPane(state, texts, isReadOnly, work) }
    val centre = state.get(Settings.centerOf)
    val error = state.get(Settings.error)
    // Both settings must be present; if either is missing, the whole centre-and-error part is left
    // out.
    if (centre != null && error != null) {
        Part(texts.ui("figure.centreError")) { AsideRefusalPane(centre, work, isReadOnly, error) }
    }
    TestPart(app, study, work, state, isReadOnly)
    // Groups and conditions get a part only when they have at least one entry.
    if (state.groups.isNotEmpty()) {
        Part(texts.ui("figure.groups")) { AsideGroups(work, state, isReadOnly) }
    }
    if (state.conditions.isNotEmpty()) {
        Part(texts.ui("figure.conditions")) { AsideConditions(work, state, isReadOnly) }
    }
    // The title is only offered while it is not refused.
    state.get(Settings.y.title)?.takeIf { it.refusal == null }?.let {
        Part(null) { AsideSetting(work, it, isReadOnly) }
    }
    More(work, state, isReadOnly)
}

/** The link that opens the tests; hidden when read-only. */
@Composable
private fun TestLink(
    isReadOnly: Boolean,
    state: FigureState,
    texts: Texts,
    app: BenchApp,
    study: Study,
    work: FigureWork,
) {
    // When read-only, nothing is drawn, not a disabled link.
    if (!isReadOnly) {
        Link(
            if (state.analysis is Analysis.Chosen) texts.ui("figure.chooseAgain") else texts.ui("figure.chooseTest"),
            onClick = remember(app, study, work) { { openTests(app, study, work) } },
        )
    }
}

/** The messages of a test's result, one below the other. */
@Composable
private fun MessageList(result: List<Message>) {
    Column {
        // An empty result leaves the column empty.
        result.forEach {
            Said(it, style = type.small, color = look.ink2)
        }
    }
}

private fun onLabelChanged(
    work: FigureWork,
    group: GroupRow,
    shown: MutableState<String>,
    text: String,
    flag: Boolean,
) {
    // The field shows the typed text straight away, whatever the editor then records for the
    // label.
    shown.value = text
    work.did(work.editor.setLabel(group.name, text))
}

private fun groupDescription(
    t: Texts,
    group: GroupRow,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = t.ui("figure.colour", "name" to group.name)
}

private fun pickColour(
    work: FigureWork,
    group: GroupRow,
    hex: String,
    isOpen: MutableState<Boolean>,
) {
    // Any swatch click closes the picker before the colour edit is recorded.
    isOpen.value = false
    work.did(work.editor.setColour(group.name, hex))
}

@Composable
private fun testPartContent(
    s: FigureState,
    t: Texts,
    work: FigureWork,
    app: BenchApp,
    study: Study,
    readOnly: Boolean,
) {
    when (val a = s.analysis) {
        Analysis.None -> Say(t.ui("figure.noTest"), style = type.small, color = look.ink2)
        is Analysis.Chosen -> {
            Said(a.name)
            // Absent then, compared or side values are dropped; the rest keep this order.
            listOfNotNull(a.then, a.compared, a.side).forEach {
                Said(it, style = type.small)
            }
            val result = a.result
            if (result == null) Say(t.ui("figure.resultLater"), style = type.tiny, color = look.ink2)
            else SelectionContainer { MessageList(result) }
        }
    }
    // Settings are shown only for a chosen test whose view carries no refusal.
    listOf(Settings.marks, Settings.confidence).forEach { key ->
        val view =
            s[key]?.takeUnless {
                it.refusal != null || s.analysis !is Analysis.Chosen
            } ?: return@forEach
        SettingRow(work, view, isReadOnly = readOnly)
    }
    // Only notes placed at "test" or "fit" appear here; any other place is left out.
    SettingNotes(work, s.notes.filter { note -> note.place == "test" || note.place == "fit" }) {
        openTests(app, study, work)
    }
}

private fun hexDescription(
    hex: String,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = hex
}

@Composable
private fun swatchButtons(
    work: FigureWork,
    group: GroupRow,
    isOpen: MutableState<Boolean>,
) {
    SWATCHES.forEach { hex ->
        val colourInteraction = remember { MutableInteractionSource() }
        val modifier = Modifier.size(28.dp).ring(colourInteraction, 14.dp).clip(ControlShape)
            .clickable(
                interactionSource = colourInteraction,
                indication = null,
                role = Role.Button,
                onClick = { pickColour(work, group, hex, isOpen) },
            )
            // The hex string serves as the swatch's accessible name.
            .semantics { hexDescription(hex, this) }
        Box(modifier = modifier, contentAlignment = Alignment.Center) { Dot(colourOf(hex), 18.dp) }
    }
}

@Composable
private fun ColourDotColumn(
    group: GroupRow,
    t: Texts,
    work: FigureWork,
    isOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.background(look.surface, ControlShape).border(1.dp, look.choice, ControlShape).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Wrap(gap = 6) { swatchButtons(work, group, isOpen) }
        // The reset link appears only while the group has its own colour.
        if (group.isOwnColour) {
            Link(text = t.ui("figure.reset")) { resetColour(work, group, isOpen) }
        }
    }
}

private fun resetColour(
    work: FigureWork,
    group: GroupRow,
    isOpen: MutableState<Boolean>,
) {
    isOpen.value = false
    // Passing null as the colour clears the group's own colour.
    work.did(work.editor.setColour(group.name, null))
}

@Composable
private fun MoreContent(
    t: Texts,
    withNotes: Boolean,
    isOpen: MutableState<Boolean>,
    views: List<SettingView<*>>,
    work: FigureWork,
    isReadOnly: Boolean,
) {
    val label = t.ui("figure.more")
    // With notes present the fold is forced open; clicking still flips the stored flag, which only
    // shows once there are no notes.
    val open = isOpen.value || withNotes
    Fold(label, open) { isOpen.value = !isOpen.value }
    if (!isOpen.value && !withNotes) {
        return
    }
    // Settings without a refusal are listed first; refused ones sit behind their own fold below
    // them.
    for (view in views.filter { view -> view.refusal == null }) {
        SettingRow(work, view, isReadOnly = isReadOnly)
    }
    val refused = views.filter { view -> view.refusal != null }
    if (refused.isNotEmpty()) {
        // Keyed on work, so the refused list collapses again whenever a different FigureWork is
        // passed in.
        val showsRefused = remember(work) { mutableStateOf(false) }
        val label = t.ui("figure.notForThis")
        val open = showsRefused.value
        Fold(label, open) { showsRefused.value = !showsRefused.value }
        if (showsRefused.value) {
            for (view in refused) {
                SettingRow(work, view)
            }
        }
    }
}
