/*
 * Draws the modal settings dialog, reading app settings from the store and, when a study is open,
 * that study's view, both collected as state so the dialog redraws on change. App language and
 * appearance picks write back through app.store.change with a copied settings value. Folder title
 * and language edits go through app.act to study.setTitle and study.setLanguage, and a false
 * result from either sets a flag that shows a warning. LanguageChoices is the folder language
 * picker, matching the stored tag against NewStudyForm.languages.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.bench.desktop.state.Appearance
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FieldView
import com.bradania.bench.desktop.state.NewStudyForm
import com.bradania.bench.desktop.state.Place
import com.bradania.bench.desktop.texts.AppLanguage
import com.bradania.bench.desktop.texts.Texts

/** Settings dialog: language, appearance, the open folder's title and language, and sharing. */
@Composable
fun SettingsSheet(app: BenchApp, place: Place) {
    val t = words
    val settings by app.store.settings.collectAsState()
    // Null unless the place is Place.Open, so the folder sections below only appear for an open
    // study.
    val study = (place as? Place.Open)?.study

    Dialog(
        onDismissRequest = { app.showSettings(false) },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            scrimColor = Color.Black.copy(alpha = if (look.isDark) 0.55f else 0.32f),
        ),
    ) {
        // BoxWithConstraints supplies maxHeight, so the card never grows taller than the window
        // less 48dp.
        BoxWithConstraints {
            Card(
                Modifier.width(640.dp).heightIn(max = maxHeight - 48.dp),
                padding = 0.dp,
                gap = 0.dp,
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 28.dp, top = 28.dp, end = 28.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Heading(t.settingsTitle, style = type.title, color = look.ink)
                    SignButton(BenchIcons.Close, t.close, onClick = { app.showSettings(false) })
                }
                // The weight with fill = false lets the scrolling body shrink to its content but
                // take no more than the space left under the header, keeping the close button
                // visible.
                Scrolling(Modifier.weight(1f, fill = false)) {
                    Column(
                        Modifier.padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 28.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                    ) {
                        Labeled(t.settingsLanguage) {
                            // The leading null entry means follow the system; with no stored
                            // language, current is null, so that entry shows as selected.
                            val choices = listOf<AppLanguage?>(null) + Texts.ready
                            val current = settings.language?.let(AppLanguage::of)
                            Choices(
                                choices,
                                current,
                                label = { it?.endonym ?: t.settingsLanguageSystem },
                                title = t.settingsLanguage,
                                rowHeight = 40.dp,
                                minWidth = 104.dp,
                                onSelect = { app.store.change { s -> s.copy(language = it?.id) } },
                            )
                        }

                        Labeled(t.settingsAppearance) {
                            Choices(
                                Appearance.entries,
                                settings.appearance,
                                label = {
                                    when (it) {
                                        Appearance.System -> t.appearanceSystem
                                        Appearance.Light -> t.appearanceLight
                                        Appearance.Dark -> t.appearanceDark
                                    }
                                },
                                title = t.settingsAppearance,
                                rowHeight = 40.dp,
                                minWidth = 104.dp,
                                onSelect = { app.store.change { s -> s.copy(appearance = it) } },
                            )
                        }

                        if (study != null) {
                            val view by study.view.collectAsState()
                            // One flag serves both the title and the language edits, so it shows
                            // the result of whichever save ran last.
                            var failed by remember { mutableStateOf(false) }
                            // Both folder sections are hidden while view.isNewer is true.
                            if (!view.isNewer) {
                                Labeled(t.ui("settings.folderTitle"), note = t.ui("settings.folderTitleNote")) {
                                    // Keyed on study, the typed text resets to view.title only
                                    // when a different study is shown, so a title change arriving
                                    // through view does not overwrite an edit in progress.
                                    var shown by remember(study) {
                                        study.folder.root
                                        mutableStateOf(view.title)
                                    }
                                    val field = FieldView(shown)
                                    TextBox(
                                        field, t.ui("settings.folderTitle"),
                                        { text, _ -> shown = text }, Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        onEnter = { app.act { failed = !study.setTitle(shown) } },
                                        onLeave = { app.act { failed = !study.setTitle(shown) } },
                                    )
                                }
                            }

                            if (!view.isNewer) {
                                Labeled(t.settingsFolder(view.title), note = t.settingsFolderNote) {
                                    // The label follows view.title, so a saved title renames this
                                    // section too.
                                    LanguageChoices(t.settingsFolder(view.title), view.language) { tag ->
                                        app.act { failed = !study.setLanguage(tag) }
                                    }
                                    // Stays visible until a later save succeeds and clears the
                                    // flag.
                                    if (failed) Ask(null, t.settingsFolderFailed, warn = true)
                                }
                            }
                        }

                        Rule()
                        SharingRow(app.services)
                        // Family and reader rows appear only when services.family is not null.
                        if (app.services.family != null) {
                            Rule()
                            FamilyRows(app.services)
                            ReaderRow(app)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun LanguageChoices(name: String, chosen: String, onChoose: (String) -> Unit) {
    // The match ignores case, so a stored "EN" selects "en"; an unknown tag leaves nothing
    // selected, and onChoose receives the list's own spelling.
    val current = NewStudyForm.languages.firstOrNull { it.equals(chosen, ignoreCase = true) }
    Choices(
        NewStudyForm.languages,
        current,
        label = { AppLanguage.match(it)?.endonym ?: it },
        title = name,
        rowHeight = 40.dp,
        minWidth = 104.dp,
        onSelect = onChoose,
    )
}
