package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.Appearance
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskPage
import com.bradania.bench.desktop.state.Page
import com.bradania.bench.desktop.state.Place
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.desktop.state.Trouble
import java.net.URI
import java.nio.file.Path

/**
 * The whole surface: a word-bank and a look for [app], a keyboard listener under them, and the
 * page for wherever the user is — the home screen, a new study, or an open study. Files dropped
 * on the window are handed to [app]. The ground notices, the settings sheet or update notice and
 * the account layer sit on top of any of these.
 *
 * [isDark]/[direction] override the values derived from the settings.
 */
@Composable
fun BenchContent(
    app: BenchApp,
    isDark: Boolean? = null,
    direction: LayoutDirection? = null,
) {
    val settings by app.store.settings.collectAsState()
    val place by app.place.collectAsState()
    val settingsOpen by app.showsSettings.collectAsState()
    // Rebuilt only when the language changes; other setting changes reuse the same word-bank.
    val texts = remember(settings.language) { app.texts(settings) }
    // An explicit isDark wins; otherwise System follows the operating system.
    val dark = isDark ?: when (settings.appearance) {
        Appearance.System -> isSystemInDarkTheme()
        Appearance.Light -> false
        Appearance.Dark -> true
    }
    BenchLook(
        texts,
        dark,
        direction ?: if (texts.language.rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        KeyboardWatch {
            when {
                // The gate is absolute: nothing under it — not a page, not the corners.
                isBlocked(app.services) -> Box(
                    Modifier.fillMaxSize().background(look.ground),
                    contentAlignment = Alignment.TopStart,
                ) { UpdateBlock(app) }

                else -> Box(
                    Modifier
                        .fillMaxSize()
                        .background(look.ground)
                        .dropTarget(app),
                    contentAlignment = Alignment.TopStart,
                ) {
                    when (val p = place) {
                        is Place.Start -> StartScreen(app, p.problem)
                        is Place.NewStudy -> NewStudyScreen(app, p.form)
                        is Place.Open -> key(p.study) { StudyScreen(app, p.study) }
                    }
                    // An open study draws its own account corner in its top strip, so the shared
                    // corners are left out there.
                    if (place !is Place.Open) Corners(app)
                    GroundNotices(app, Modifier.align(Alignment.BottomCenter).padding(24.dp))
                    // The update notice waits while the settings sheet is open; the two never show
                    // together.
                    if (settingsOpen) SettingsSheet(app, place) else UpdateNotice(app)
                    // Drawn last, so it sits above every other layer in the box.
                    AccountLayer(app)
                }
            }
        }
    }
}

/** The top strip over the page, the side panel beside it; the page itself scrolls. */
@Composable
private fun StudyScreen(app: BenchApp, study: Study) {
    val view by study.view.collectAsState()
    val page by study.page.collectAsState()
    // Recomputed only when the view changes, so a new day shows once the study's view next
    // changes.
    val today = remember(view) { app.platform.now().toLocalDate() }
    CompositionLocalProvider(LocalPhotos provides study.photos) {
        Row(Modifier.fillMaxSize()) {
            Side(app, study, view, page, today)
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Box(Modifier.fillMaxWidth().height(TOP_STRIP), contentAlignment = Alignment.TopEnd) {
                    AccountCorner(app, Modifier.padding(end = 16.dp, top = CORNER_TOP))
                }
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // Taken from the outer box, so the empty-study message centres in the visible
                    // area: a 700dp page gives it at least 620dp.
                    val pageHeight = maxHeight
                    val pageWidth = maxWidth
                    val desk = (page as? Page.Record)?.desk

                    // A different page starts at its top, whatever the last one scrolled to.
                    val pageKey = desk?.view?.collectAsState()?.value?.page
                    key(page, pageKey) {
                        Scrolling(Modifier.fillMaxSize()) {
                            StudyNotices(app, study, view)
                            // A delegated property cannot be smart-cast, so the page is copied
                            // into a local first.
                            val p = page
                            when (p) {
                                is Page.Nothing -> Box(
                                    Modifier.fillMaxWidth().heightIn(min = pageHeight - 80.dp),
                                    contentAlignment = Alignment.Center,
                                ) { NothingOpen(app, study, view) }

                                is Page.Figure -> FigureScreen(
                                    app, study, view, p.work, p.view, pageWidth,
                                )

                                is Page.NewFigure -> NewFigureScreen(app, study, view, p)

                                is Page.Import -> ImportScreen(
                                    app, study, view, p, pageWidth,
                                )

                                is Page.Record -> {
                                    val d by p.desk.view.collectAsState()
                                    val trouble = d.trouble
                                    when {
                                        // A trouble replaces the page, unless the file is gone
                                        // while a record is still held.
                                        trouble != null &&
                                            (trouble !is Trouble.Gone || d.record == null) ->
                                            TextOnly(app, study, d.file, trouble)

                                        // Reached with no trouble, or with the file gone while a
                                        // record is still held.
                                        d.page == DeskPage.Writing -> WritingPage(
                                            app, study, view, p.desk, d, today,
                                        )

                                        else -> FacingPage(
                                            app, study, view, p.desk, d, today, pageWidth,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Says what is wrong with the study's folder, if anything is. */
@Composable
private fun StudyNotices(app: BenchApp, study: Study, view: StudyView) {
    val t = words
    // Missing outranks newer, and newer outranks broken; with none of them nothing is drawn.
    val line = when {
        view.isMissing -> t.studyMissing
        view.isNewer -> t.studyNewer
        view.isInfoBroken -> t.studyBroken
        else -> return
    }
    Box(Modifier.padding(start = 32.dp, end = 32.dp, top = 20.dp)) {
        // Only a study that is there can be shown where it stands.
        Ask(
            null,
            line,
            action = if (!view.isMissing && !view.isNewer) {
                {
                    AskButton(t.menuShowFolder, onClick = remember(app, study) {
                        { app.platform.show(study.folder.root) }
                    })
                }
            } else {
                null
            },
        )
    }
}

/** The study is open but nothing in it is. */
@Composable
private fun NothingOpen(app: BenchApp, study: Study, view: StudyView) {
    val t = words
    Column(
        Modifier.widthIn(max = 440.dp).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no records at all, the title and body say nothing has been made yet, rather than
        // that nothing is open.
        Say(
            if (view.records.isEmpty()) t.nothingYetTitle else t.nothingOpenTitle,
            style = type.section,
        )
        if (view.records.isEmpty()) Say(t.nothingYetBody, color = look.ink2)
        // A study marked newer offers no new record.
        if (!view.isNewer) {
            MainButton(
                t.sideNewRecord,
                onClick = remember(app, study) { { app.act(newRecordAction(study)) } },
            )
        }
    }
}

/** Takes files dropped on the window and hands them to [app]. */
@Composable
private fun Modifier.dropTarget(app: BenchApp): Modifier {
    // Remembered per app so the same target survives recomposition.
    val target = remember(app) {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Dropped files arrive as URI strings; any that cannot be turned into a Path are
                // skipped silently, and a drag that is not a file list yields an empty list.
                val files = (event.dragData() as? DragData.FilesList)?.readFiles()
                    .orEmpty()
                    .mapNotNull { runCatching { Path.of(URI(it)) }.getOrNull() }
                // With no usable file the drop is refused, so [app] is never asked to import an
                // empty list.
                if (files.isEmpty()) return false
                // The app reads its place at drop time: outside an open study it makes one for a
                // table first.
                app.act(dropAction(app, files))
                return true
            }
        }
    }
    // Only file-list drags start a drop here; onDrop still checks, since the list can hold nothing
    // usable.
    return dragAndDropTarget(
        shouldStartDragAndDrop = { it.dragData() is DragData.FilesList },
        target = target,
    )
}

val TOP_STRIP = 52.dp
val CORNER_TOP = 12.dp

/** Starts a new record in [study] with its default arguments. */
internal fun newRecordAction(study: Study): suspend () -> Unit = { study.newRecord() }

/** Hands the dropped [files] to [app]. */
internal fun dropAction(app: BenchApp, files: List<Path>): suspend () -> Unit = { app.drop(files) }
