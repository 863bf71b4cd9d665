/*
 * Draws the account and purchase sheets in a modal dialog, plus the corner account button and an
 * inline offer of Pro, all driven by the view that the account publishes as state. AccountLayer
 * reads that view on each change and picks a sheet from it. AccountSheet and PurchaseSheet then
 * lay out sign-in, family codes, purchase steps and account actions. Form state such as the typed
 * address, digits and codes lives in remembered states local to each composable, so it is dropped
 * when that part leaves the screen. Buttons either hand a suspending block to account.act or
 * launch the account call in a composition-bound scope; the small suspend helpers at the end set
 * busy flags around those calls.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.bench.desktop.account.Account
import com.bradania.bench.desktop.account.AccountView
import com.bradania.bench.desktop.account.CodeResult
import com.bradania.bench.desktop.account.IssuedCode
import com.bradania.bench.desktop.account.Notice
import com.bradania.bench.desktop.account.Offer
import com.bradania.bench.desktop.account.Sheet
import com.bradania.bench.desktop.account.SignInProblem
import com.bradania.bench.desktop.account.Step
import com.bradania.bench.desktop.account.checkFamilyCode
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FieldView
import com.bradania.bench.desktop.texts.Texts
import kotlinx.coroutines.launch

/**
 * The account and purchase sheets, shown over everything while [Account.view] asks for one.
 * Closing the sheet is left to the account.
 */
@Composable
fun AccountLayer(app: BenchApp) {
    // Without an account in LocalAccount nothing is drawn at all.
    val account = LocalAccount.current ?: return
    val v by account.view.collectAsState()
    // The dialog is only composed while the view names a sheet, so dismissing it takes effect only
    // once the account's view turns its sheet to null.
    val sheet = v.sheet ?: return
    val t = words
    // The default platform width is turned off so the card's own 520dp width holds; the scrim is
    // darker in the dark look (0.55 against 0.32 alpha).
    Dialog(
        onDismissRequest = { account.close() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            scrimColor = Color.Black.copy(alpha = if (look.isDark) 0.55f else 0.32f),
        ),
    ) {
        BoxWithConstraints {
            // BoxWithConstraints supplies maxHeight, so in an 800dp window the card is at most
            // 752dp tall and always leaves a margin.
            Card(Modifier.width(520.dp).heightIn(max = maxHeight - 48.dp), padding = 0.dp, gap = 0.dp) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 28.dp, top = 28.dp, end = 28.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only ACCOUNT uses the account title; PURCHASE falls to the purchase title.
                    Heading(
                        t.ui(if (sheet == Sheet.ACCOUNT) "account.title" else "purchase.title"),
                        style = type.title, color = look.ink,
                    )
                    SignButton(BenchIcons.Close, t.close, onClick = { account.close() })
                }
                // A weight without fill lets the scroll area shrink to short content yet take the
                // card's remaining height when long, so the header row with the close button stays
                // fixed.
                Scrolling(Modifier.weight(1f, fill = false)) {
                    Column(
                        Modifier.padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 28.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // A result the user has not dismissed yet sits on top of either sheet.
                        v.notice?.let { notice ->
                            Ask(null, noticeWords(t, notice), warn = notice in TROUBLES) {
                                AskButton(t.close) { account.clearNotice() }
                            }
                        }
                        when (sheet) {
                            Sheet.ACCOUNT -> AccountSheet(account, v, t)
                            Sheet.PURCHASE -> PurchaseSheet(account, v, t)
                        }
                    }
                }
            }
        }
    }
}

/** Notices that tell of something that went wrong, rather than something done. */
private val TROUBLES = setOf(
    Notice.Offline, Notice.BrowserFailed, Notice.NotForSale, Notice.FamilyRefused, Notice.CodeExpired,
    Notice.CodeUsed, Notice.CodeSameEdition, Notice.TimedOut, Notice.CodeUnavailable,
)

/**
 * The text key is built from the enum name, so Notice.Offline reads "account.notice.Offline";
 * renaming an entry means renaming its text key too.
 */
private fun noticeWords(t: Texts, notice: Notice): String = t.ui("account.notice.${notice.name}")

/** The account: sign in by a code sent by e-mail, or, signed in, what it owns and how to leave. */
@Composable
private fun ColumnScope.AccountSheet(account: Account, v: AccountView, t: Texts) {
    val email = v.email
    // A null address means signed out, so the sign-in form replaces the account details.
    if (email == null) {
        SignIn(account, t)
    } else {
        Labeled(t.ui("account.signedInAs")) {
            Say(email, style = type.reading)
            Say(t.ui(if (v.isPro) "account.pro" else "account.free"), style = type.small, color = look.ink2)
        }
        // Buying is offered on proBought, not isPro, so a Pro that was granted rather than bought
        // still shows the button.
        if (!v.proBought) {
            MainButton(t.ui("account.buyPro")) { account.open(Sheet.PURCHASE) }
        }
        if (v.isPro) CodeForAnotherDevice(account, t)
    }
    // The family code line depends only on offersCodeLine and can appear signed in or out.
    if (v.offersCodeLine) CodeLine(account, t)
    Rule()
    Wrap(gap = 12) {
        // Restore is always offered; signing out only while signed in.
        QuietButton(t.ui("account.restore"), height = 40.dp) { account.act { restoreAccount() } }
        if (email != null) {
            QuietButton(t.ui("account.signOut"), height = 40.dp) { account.act { signOutAccount() } }
        }
    }
    // Deleting the account is offered only while signed in.
    if (email != null) DeleteAccount(account, t)
}

/** Two steps: the e-mail address, then the digits the mail brought. */
@Composable
private fun SignIn(account: Account, t: Texts) {
    val scope = rememberCoroutineScope()
    // These states are remembered per composition, so they start empty again each time the form
    // comes back on screen.
    val email = remember { mutableStateOf("") }
    val digits = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<SignInProblem?>(null) }
    Labeled(t.ui("account.email"), note = t.ui("account.emailNote")) {
        // The address box is disabled once a code was sent, so the digits always belong to the
        // address they were sent to.
        TextBox(
            FieldView(email.value), t.ui("account.email"), { text, _ -> email.value = text },
            Modifier.fillMaxWidth(), singleLine = true, enabled = !sent.value,
        )
    }
    if (sent.value) {
        Labeled(t.ui("account.digits"), note = t.ui("account.digitsNote")) {
            TextBox(
                FieldView(digits.value), t.ui("account.digits"), { text, _ -> digits.value = text },
                Modifier.width(200.dp), singleLine = true,
            )
        }
    }
    // The problem text key comes from the enum name, as with notices, and shows as a warning.
    problem.value?.let { Ask(null, t.ui("account.problem.${it.name}"), warn = true) }
    Wrap(gap = 12) {
        if (!sent.value) {
            MainButton(t.ui("account.sendCode"), enabled = email.value.isNotBlank()) {
                scope.launch {
                    // requestSignInCode yields a problem or null; the digits step opens only on
                    // null, and the address is trimmed before it is sent.
                    problem.value = account.requestSignInCode(email.value.trim())
                    sent.value = problem.value == null
                }
            }
        } else {
            MainButton(t.ui("account.signIn"), enabled = digits.value.isNotBlank()) {
                // A problem from signIn shows under the form; once the view's address is set,
                // AccountSheet stops composing SignIn.
                scope.launch { problem.value = account.signIn(email.value.trim(), digits.value.trim()) }
            }
            // Going back clears the digits and unlocks the address box, while any shown problem
            // stays until the next attempt.
            QuietButton(t.back, height = 44.dp) { sent.value = false; digits.value = "" }
        }
    }
}

/** A code that lets another device of the family share this Pro. */
@Composable
private fun CodeForAnotherDevice(account: Account, t: Texts) {
    val scope = rememberCoroutineScope()
    val asking = remember { mutableStateOf(false) }
    val issued = remember { mutableStateOf<IssuedCode?>(null) }
    Part(t.ui("account.anotherDevice")) {
        val code = issued.value
        if (code == null) {
            QuietButton(t.ui(if (asking.value) "account.issuing" else "account.issueCode"), height = 40.dp) {
                // The asking flag keeps a second request from starting while one runs, and it also
                // switches the label to the issuing text.
                if (!asking.value) scope.launch { issueCodeForAnotherDevice(account, asking, issued) }
            }
        } else {
            Say(code.code, style = type.title)
            // expiresAt is an Instant, so it is printed in its ISO-8601 UTC form; a code with no
            // expiry shows no line.
            code.expiresAt?.let { Say(t.ui("account.codeExpires", "at" to it.toString()), style = type.small, color = look.ink2) }
        }
    }
}

/** The one line where a family code is typed in. */
@Composable
private fun CodeLine(account: Account, t: Texts) {
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val typed = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<CodeResult?>(null) }
    // Enter in the line and the button check alike: nothing while a check runs or the line is blank.
    val check = { if (!checking.value && typed.value.isNotBlank()) scope.launch { checkTypedCode(account, checking, typed, result) } }
    Part(t.ui("account.haveCode")) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Enter and the button run the same check closure, so both keep its guard.
            TextBox(
                FieldView(typed.value), t.ui("account.haveCode"), { text, _ -> typed.value = text },
                Modifier.weight(1f), singleLine = true,
                onEnter = check,
            )
            QuietButton(t.ui("account.checkCode"), height = 40.dp, onClick = check)
        }
        // The text key comes from the CodeResult name; every result but ACCEPTED shows as a
        // warning.
        result.value?.let { Ask(null, t.ui("account.code.${it.name}"), warn = it != CodeResult.ACCEPTED) }
    }
}

/** Deleting the account asks once more before it goes. */
@Composable
private fun DeleteAccount(account: Account, t: Texts) {
    val asked = remember { mutableStateOf(false) }
    // Deleting takes two presses: the link only opens the confirmation, and back closes it without
    // deleting.
    if (!asked.value) {
        Link(t.ui("account.delete"), style = type.small) { asked.value = true }
    } else {
        Ask(t.ui("account.deleteTitle"), t.ui("account.deleteBody"), warn = true) {
            AskButton(t.ui("account.deleteConfirm")) { account.act { deleteThisAccount() } }
            AskButton(t.back) { asked.value = false }
        }
    }
}

/** The purchase: Pro, or the family price, then the wait for the payment to arrive. */
@Composable
private fun ColumnScope.PurchaseSheet(account: Account, v: AccountView, t: Texts) {
    // A null step means no purchase is under way, so the offer itself is shown.
    when (v.step) {
        Step.Waiting -> {
            Say(t.ui("purchase.waiting"), style = type.reading)
            Wrap(gap = 12) {
                MainButton(t.ui("purchase.checkNow")) { account.act { checkPaymentWhileWaiting() } }
                if (v.checkoutUrl != null) QuietButton(t.ui("purchase.openAgain")) { account.openCheckoutAgain() }
                QuietButton(t.ui("purchase.stop")) { account.stopWaiting() }
            }
        }
        // The text key is the step name in lower case, so Step.Buying reads "purchase.buying".
        Step.Buying, Step.Restoring -> Say(t.ui("purchase.${v.step.name.lowercase()}"), style = type.reading, color = look.ink2)
        null -> {
            Say(t.ui("purchase.body"), style = type.reading)
            // The family source is passed as the source argument of the text.
            v.familySource?.let { Say(t.ui("purchase.familyFrom", "source" to it), style = type.small, color = look.ink2) }
            // Signed out, the sheet signs in here; a Buy Pro pressed before that goes on once signed in.
            if (v.email == null) {
                Say(t.ui("purchase.signInFirst"), style = type.small, color = look.ink2)
                SignIn(account, t)
            }
            Wrap(gap = 12) {
                MainButton(t.ui("purchase.buyPro")) { account.act { buyOffer(false) } }
                // The family price button appears only when the view offers it; both buttons go
                // through buyOffer.
                if (v.offersFamilyPrice) QuietButton(t.ui("purchase.buyFamily")) { account.act { buyOffer(true) } }
            }
            Link(t.ui("purchase.restore"), style = type.small) { account.act { restorePurchaseFromBody() } }
        }
    }
}

/**
 * The account corner's button: the first letter of the signed-in address, or a ring while
 * signed out. It opens the account sheet.
 */
@Composable
fun AccountButton() {
    val account = LocalAccount.current ?: return
    val v by account.view.collectAsState()
    val t = words
    // The interaction source feeds both the hover colour and the ring modifier.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val c = look
    Box(
        Modifier.ring(source, 16.dp)
            .size(32.dp)
            .clip(RoundedCornerShape(50))
            .background(if (v.isPro) c.accent else if (hovered) c.hover else c.inner)
            .clickable(source, null, role = Role.Button) { account.open(Sheet.ACCOUNT) }
            .semantics { contentDescription = t.ui("account.title") },
        contentAlignment = Alignment.Center,
    ) {
        // The first character of the address, upper-cased, is the label; signed out the label is
        // empty.
        Say(v.email?.firstOrNull()?.uppercase() ?: "", style = type.buttonSmall, color = if (v.isPro) c.onAccent else c.ink, center = true)
    }
}

/** The offer of Pro where something needs it: opens the purchase sheet. */
@Composable
fun BuyPro() {
    val account = LocalAccount.current ?: return
    val t = words
    // The offer opens the purchase sheet directly rather than the account sheet.
    Ask(null, t.ui("export.proOffer")) {
        AskButton(t.ui("account.buyPro")) { account.open(Sheet.PURCHASE) }
    }
}

/**
 * These wrappers give account.act blocks a name for each account call.
 */
private suspend fun Account.deleteThisAccount() { deleteAccount() }

private suspend fun Account.restoreAccount() { restore() }

private suspend fun Account.signOutAccount() { signOut() }

/** Issues a family code for another device. */
private suspend fun issueCodeForAnotherDevice(
    account: Account,
    asking: MutableState<Boolean>,
    issued: MutableState<IssuedCode?>,
) {
    // A null from issueFamilyCode leaves issued null, so the button returns to its issue label.
    asking.value = true
    issued.value = account.issueFamilyCode()
    asking.value = false
}

/** Checks the typed-in family code. */
private suspend fun checkTypedCode(
    account: Account,
    checking: MutableState<Boolean>,
    typed: MutableState<String>,
    result: MutableState<CodeResult?>,
) {
    // The typed text is read when the check starts, and its result replaces any earlier one.
    checking.value = true
    result.value = account.checkFamilyCode(typed.value)
    checking.value = false
}

private suspend fun Account.buyOffer(family: Boolean) {
    // The flag chooses between the two offers: true buys FAMILY, false buys PRO.
    buy(if (family) Offer.FAMILY else Offer.PRO)
}

/**
 * Same restore() call as restoreAccount.
 */
private suspend fun Account.restorePurchaseFromBody() { restore() }

/**
 * Checks the payment at once, instead of waiting for the next check.
 */
private suspend fun Account.checkPaymentWhileWaiting() { checkPaymentNow() }
