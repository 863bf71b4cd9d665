package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.state.FieldView
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.texts.AppLanguage
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.records.Choice
import com.bradania.bench.records.NUnit
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Journal
import com.bradania.bench.workbench.Note
import com.bradania.bench.workbench.Setting
import com.bradania.bench.workbench.SettingView
import com.bradania.bench.workbench.Settings

/** Vertical padding around one setting. */
val SettingPadding = Modifier.padding(vertical = 2.dp)

/** The name a [setting] shows, looked up under its id. */
internal fun Texts.settingName(setting: Setting<*>): String = word("setting." + setting.id)

/**
 * The group whose words name the choices of a setting, or null when it has none.
 *
 * The scale settings share one group; the rest are listed here.
 */
private fun group(setting: Setting<*>): String? = when {
    // The suffix is checked before the list, so any id ending in ".scale" uses the scale group.
    setting.id.endsWith(".scale") -> "scale"
    else -> mapOf(
        "summary.center" to "center",
        "summary.error" to "error",
        "test.show" to "marks",
        "fit.report_as" to "report_as",
        "style.width" to "width",
        "style.palette" to "palette",
        "style.color_by" to "color_by",
        "style.shape" to "shape",
        "style.whiskers" to "whiskers",
        "style.view" to "view",
        "style.band" to "band",
    )[setting.id]
}

/**
 * The name a [value] shows under a setting, whatever kind it is: a journal by
 * its name, a language by its word or its own name, a listed unit by its word,
 * a written one by its text, and a [Choice] by the word of its group.
 */
internal fun Texts.choiceName(setting: Setting<*>, value: Any?): String = when {
    // A missing value shows as empty here; the choice control shows "—" instead.
    value == null -> ""
    // A preset stored under a name no journal knows shows that name as it stands.
    setting === Settings.preset -> Journal.of(value as String)?.name ?: value as String
    // A language goes by its word when there is one, else by its own name.
    setting === Settings.language -> AppLanguage.match(value as String)?.let { lang ->
        if (hasWord("language.$value")) word("language.$value") else lang.endonym
    } ?: value as String
    // Units are matched before the general cases, so a listed unit is named by its word, not by
    // toString.
    value is NUnit.Listed -> word("n_is.${value.id}")
    value is NUnit.Written -> value.text
    // A choice is named under its setting's group; without one, its id shows.
    value is Choice -> group(setting)?.let { word(it + "." + value.id) } ?: value.id
    // A number is written out the way the words write numbers.
    value is Double -> number(value)
    value is Boolean -> if (value) word("answer.yes") else word("answer.no")
    else -> value.toString()
}

/** The text a typed setting shows of its own value; empty when the value is not its own. */
private fun Texts.typedText(view: SettingView<*>): String = when (val value = view.value) {
    // A value the figure chose itself leaves the field empty, and the automatic hint describes it
    // instead.
    null -> ""
    is Double -> if (view.isOwn) number(value) else ""
    is String -> if (view.isOwn) value else ""
    else -> ""
}

/** One setting, as the control its form calls for, with what is said about it. */
@Composable
fun <T : Any> SettingRow(
    work: FigureWork,
    view: SettingView<T>?,
    modifier: Modifier = Modifier,
    label: String? = view?.let { words.settingName(it.setting) },
    showLabel: Boolean = true,
    isReadOnly: Boolean = false,
) {
    // A setting this figure state does not have draws nothing at all.
    if (view == null) return
    val t = words
    val setting = view.setting
    val refusal = view.refusal

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A refused setting gets a muted label and the reason, and no control.
        if (refusal != null) {
            // Not on offer: nothing to set, and why.
            Say(label.orEmpty(), style = type.small, color = look.ink2)
            Said(refusal, style = type.tiny, color = look.ink2)
        } else {
            // A flag's tick box carries its own label, so a label here would repeat it.
            if (showLabel && setting.form != Setting.Form.Flag && label != null) {
                Say(label, style = type.smallStrong, color = look.ink)
            }
            when (setting.form) {
                Setting.Form.Choice -> Pick(
                    name = label.orEmpty(),
                    chosen = view.value?.let { t.choiceName(setting, it) } ?: "—",
                    lines = view.choices.map { offer ->
                        PickLine(
                            value = offer.value,
                            text = t.choiceName(setting, offer.value),
                            refusal = offer.refusal?.let { plain(t.say(it)) },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isEnabled = !isReadOnly,
                    onPick = { value -> work.did(work.editor.set(setting, value)) },
                )
                Setting.Form.Flag -> Tick(
                    text = label.orEmpty(),
                    isOn = view.value == true,
                    isEnabled = !isReadOnly,
                    onChange = { on -> @Suppress("UNCHECKED_CAST") work.did(work.editor.set(view.setting as Setting<Boolean>, on)) },
                )
                // Numbers and text share one typed field; the editor reads the text.
                Setting.Form.Number, Setting.Form.Text -> TypedSetting(
                    work = work,
                    view = view,
                    label = label.orEmpty(),
                    isReadOnly = isReadOnly,
                )
                // No control is shown here for these.
                Setting.Form.Several -> Unit
            }
            // Why the setting does nothing under this figure.
            view.idle?.let { Said(it, style = type.tiny, color = look.ink2) }
            // What was typed but cannot be used.
            view.typed?.let { Ask(null, plain(t.say(it.problem)), quiet = true) }
            // Notes come last, after the idle reason and any typing problem.
            SettingNotes(work = work, notes = view.notes)
        }
    }
}

@Composable
private fun <T : Any> TypedSetting(work: FigureWork, view: SettingView<T>, label: String, isReadOnly: Boolean) {
    val t = words
    // What was typed, or else the setting's own value as text.
    val outside = view.typed?.text ?: t.typedText(view)
    var focused by remember { mutableStateOf(false) }
    var revision by remember { mutableStateOf(0) }
    var shown by remember { mutableStateOf(outside) }
    // A new text from outside replaces the shown one only while the field is not being edited.
    LaunchedEffect(outside) {
        // This runs only when outside text changes, so text arriving during an edit is not applied
        // later when focus leaves; it waits for the next change. Equal text skips the revision
        // bump.
        if (!focused && outside != shown) {
            shown = outside
            // Raising the revision makes the text box take the new text even though its own state
            // differs.
            revision += 1
        }
    }
    // A hint for a value the figure chose itself.
    val automatic = when {
        // The setting's own value is already in the field, so no hint is needed.
        view.isOwn -> null
        view.value == null -> t.ui("figure.automaticNone")
        else -> t.ui("figure.automatic", "value" to t.choiceName(view.setting, view.value))
    }
    TextBox(
        FieldView(shown, revision),
        label,
        { text, _ ->
            shown = text
            work.did(work.editor.type(view.setting, text))
        },
        Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }, type.body,
        automatic,
        singleLine = true,
        enabled = !isReadOnly,
        padding = PaddingValues(10.dp, 7.dp),
    )
}

/**
 * The notes on a setting.
 *
 * A note that is no error and offers no fix is a line of text; the others ask,
 * with one button per fix. A fix that opens the test choice calls [onChooseTest].
 */
@Composable
internal fun SettingNotes(work: FigureWork, notes: List<Note>, onChooseTest: (() -> Unit)? = null) {
    val t = words
    for (note in notes) {
        val body = plain(t.say(note.message))
        // An error asks even with no fixes, so it stands out from plain remarks.
        val hasActions = note.level == Note.Level.Error || note.fixes.isNotEmpty()
        if (!hasActions) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Say(body, style = type.tiny, color = look.ink2)
            }
            continue
        }
        if (note.fixes.isEmpty()) {
            Ask(null, body, quiet = true)
            continue
        }
        Ask(null, body, quiet = true) {
            for (fix in note.fixes) {
                val x = plain(t.say(fix.say))
                // The action is rebuilt only when the fix, the callback or the work changes. A fix
                // that opens the test choice does nothing when no callback is given.
                val fromHere = remember<() -> Unit>(fix, onChooseTest, work) {
                    {
                        if (fix.opensTestChoice) onChooseTest?.invoke()
                        else work.did(work.editor.apply(fix))
                    }
                }
                AskButton(text = x, onClick = fromHere)
            }
        }
    }
}

/** The view of [setting] in this figure state. */
@Composable
fun <T : Any> FigureState.view(setting: Setting<T>): SettingView<T>? = get(setting)
