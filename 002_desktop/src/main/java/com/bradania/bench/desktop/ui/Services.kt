/*
 * Compose pieces for the bench window's chrome and settings: corner buttons, the required-update
 * gate and the optional update dialog, the usage-sharing toggle and the list of other family apps.
 * Each composable reads BenchApp or Services and collects their state flows with collectAsState,
 * so it recomposes when a value changes. When an optional service (updates, family) is null, the
 * composable returns early and draws nothing. isBlocked reports whether the update decision is
 * REQUIRED, which is the condition under which UpdateBlock's gate applies.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bradania.bench.desktop.services.AppUpdatePolicy
import com.bradania.bench.desktop.services.BradaniaApps
import com.bradania.bench.desktop.services.Services
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.texts.Texts
import com.bradania.family.FamilyProduct
import com.bradania.family.FamilyTextField

/**
 * Test tag on the account button's box, so UI tests can locate it.
 */
const val ACCOUNT_CORNER = "account-corner"

/** Top-left gear that opens the settings. */
@Composable
fun SettingsCorner(app: BenchApp, modifier: Modifier = Modifier) {
    // A click asks the app to open settings; the settings title doubles as the button's words.
    SignButton(BenchIcons.Gear, words.settingsTitle, modifier, tint = look.ink2) { app.showSettings(true) }
}

/** Top-right account button. */
@Composable
fun AccountCorner(app: BenchApp, modifier: Modifier = Modifier) {
    // A fixed 32dp box centres the account button and carries the test tag.
    Box(
        modifier
            .size(32.dp)
            .testTag(ACCOUNT_CORNER),
        Alignment.Center,
    ) {
        AccountButton()
    }
}

/**
 * Corner chrome, placed at the window's top corners rather than inside the
 * centered content below it.
 */
@Composable
fun Corners(app: BenchApp) {
    // The box fills the whole window so its two children can align to opposite top corners; both
    // use CORNER_TOP, so they sit at the same height.
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        SettingsCorner(app, Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = CORNER_TOP))
        AccountCorner(app, Modifier.align(Alignment.TopEnd).padding(top = CORNER_TOP, end = 16.dp))
    }
}

/**
 * The required-update gate: a card whose one action starts the update.
 */
@Composable
fun UpdateBlock(app: BenchApp) {
    // Without an updates service there is nothing to gate, so nothing is drawn.
    val updates = app.services.updates ?: return
    val t = words
    // Keyed on Unit, the telemetry event fires once each time the block enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { app.services.telemetry.updateShown(required = true) }
    Centred {
        Card(Modifier.widthIn(max = 520.dp).fillMaxWidth(), padding = 32.dp, gap = 20.dp) {
            Say(t.appName, color = look.accent, style = type.study)
            Heading(t.updateRequiredTitle, style = type.title, color = look.ink)
            // The service's message for the current language id is preferred; a null result falls
            // back to the bundled body text.
            Say(updates.message(t.language.id) ?: t.updateRequiredBody, style = type.reading)
            MainButton(t.updateAction) { updates.update() }
        }
    }
}

/**
 * The optional update dialog, shown only while the notice state holds a non-null value.
 */
@Composable
fun UpdateNotice(app: BenchApp) {
    val updates = app.services.updates ?: return
    val notice = updates.notice.collectAsState().value ?: return
    val t = words
    // Keyed on noticeKey, telemetry is sent once per distinct notice and again when a different
    // notice arrives.
    LaunchedEffect(notice.noticeKey) {
        app.services.telemetry.updateShown(required = false)
    }
    // The scrim is darker in the dark theme (alpha 0.55 against 0.32).
    Dialog(
        onDismissRequest = { updates.dismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            scrimColor = Color.Black.copy(alpha = if (look.isDark) 0.55f else 0.32f),
        ),
    ) {
        Card(Modifier.width(440.dp), gap = 16.dp) {
            Heading(t.updateAvailableTitle, style = type.title, color = look.ink)
            // A null version becomes an empty string in the body text.
            Say(t.updateAvailableBody(notice.version.orEmpty()))
            Wrap(gap = 12) {
                MainButton(t.updateAction) {
                    // Dismissal happens before update is called with this same notice.
                    updates.dismiss()
                    updates.update(notice)
                }
                QuietButton(t.updateLater, height = 44.dp) { updates.dismiss() }
            }
        }
    }
}

/** True while a required update blocks the app. */
@Composable
fun isBlocked(services: Services): Boolean {
    // With no updates service, the app is never blocked.
    val updates = services.updates ?: return false
    val decision = updates.decision.collectAsState().value
    // Only the REQUIRED kind blocks; every other kind yields false.
    return decision.kind == AppUpdatePolicy.Kind.REQUIRED
}

/**
 * The usage-sharing toggle with its explanatory note below it.
 */
@Composable
fun SharingRow(services: Services) {
    val t = words
    // The tick shows the flow's current value, and a toggle hands the new state to setShareUsage
    // rather than keeping local state.
    val on = services.shareUsage.collectAsState().value
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Tick(t.settingsShare, isOn = on) { services.setShareUsage(it) }
        Say(t.settingsShareNote, color = look.ink2, style = type.small, modifier = Modifier.padding(start = 28.dp))
    }
}

/**
 * The other Bradania apps: a short line about each one, and either a note that it is installed here or a way to
 * get it. Shown only when the family service is available and lists products.
 */
@Composable
fun FamilyRows(services: Services) {
    val family = services.family ?: return
    val t = words
    val products = family.products.collectAsState().value
    val here = family.installed.collectAsState().value
    // Ask once which of the family apps are installed on this machine.
    LaunchedEffect(Unit) { family.lookHere() }
    // This check follows the LaunchedEffect, so the installed-app lookup still runs even while the
    // product list is empty.
    if (products.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Say(t.familyTitle, style = type.bodyStrong)
        for (product in products) {
            val name = t.familyWord(product, FamilyTextField.NAME)
            // A product with no name from any source is skipped entirely, line included.
            if (name.isEmpty()) continue
            val line = t.familyWord(product, FamilyTextField.LINE)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    Say(name, style = type.bodyStrong)
                    if (line.isNotEmpty()) Say(line, color = look.ink2, style = type.small)
                }
                val page = family.page(product)
                // "Installed here" takes precedence over the get button; a product that is neither
                // installed nor has a page shows nothing on the right.
                if (product.id in here) {
                    Say(t.familyHere, color = look.ink2, style = type.small)
                } else if (page != null) {
                    // The description joins the app name and the action, so each get button names
                    // its own app to assistive tools.
                    QuietButton(t.familyGet, description = "$name: ${t.familyGet}") {
                        services.openFamilyPage(product.id, page)
                    }
                }
            }
        }
        Say(t.familyFooter, color = look.ink2, style = type.small)
    }
}

/**
 * A family product's text in the current language, falling back to the bench's own words.
 */
fun Texts.familyWord(product: FamilyProduct, field: FamilyTextField): String =
    BradaniaApps.text(product, field, language.id) { id, f -> ownFamilyWord(id, f) }

/**
 * Fallback table keyed by the (id, field) pair: "latex" with NAME gives a fixed string, while the
 * "read" name comes from Texts and follows the language; any other pair returns null.
 */
private fun Texts.ownFamilyWord(id: String, field: FamilyTextField): String? = when (id to field) {
    "zotero" to FamilyTextField.NAME -> "Bradania for Zotero"
    "mendeley" to FamilyTextField.NAME -> "Bradania for Mendeley"
    "latex" to FamilyTextField.NAME -> "Bradania for LaTeX"
    "read" to FamilyTextField.NAME -> familyReadName
    "zotero" to FamilyTextField.LINE -> familyZoteroLine
    "mendeley" to FamilyTextField.LINE -> familyMendeleyLine
    "read" to FamilyTextField.LINE -> familyReadLine
    "latex" to FamilyTextField.LINE -> familyLatexLine
    else -> null
}
