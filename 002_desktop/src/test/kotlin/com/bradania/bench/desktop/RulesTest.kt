/*
 * Checks small rules of the desktop edition, each on inline input with no shared state: licence
 * verification against a key pair made per run, family code reading, the telemetry allowlist,
 * English words for every core message key, crash text scrubbing, and what citation removal, mark
 * hiding and HTML reading must keep.
 */
package com.bradania.bench.desktop

import com.bradania.bench.desktop.account.FamilyCode
import com.bradania.bench.desktop.account.LicenceVerifier
import com.bradania.bench.desktop.services.BenchTelemetry
import com.bradania.bench.desktop.services.CrashScrubber
import com.bradania.bench.desktop.services.Signal
import com.bradania.bench.desktop.state.Citations
import com.bradania.bench.desktop.state.HtmlRuns
import com.bradania.bench.desktop.state.Marks
import com.bradania.bench.desktop.texts.AppLanguage
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.Message
import com.bradania.bench.workbench.TextKeys
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class RulesTest {
    @Test
    fun `a licence counts only with its signature, its user and Pro for this edition`() {
        // A fresh Ed25519 pair per run, so the licences signed below verify only against a
        // verifier built on this public key.
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        fun signed(payload: String): String {
            val bytes = payload.toByteArray()
            val sig = Signature.getInstance("Ed25519").apply { initSign(keys.private); update(bytes) }.sign()
            val b64 = Base64.getUrlEncoder().withoutPadding()
            // A licence is the payload and its signature, each base64url without padding, joined
            // by a dot.
            return b64.encodeToString(bytes) + "." + b64.encodeToString(sig)
        }
        val licence = signed("""{"userId":"u1","edition":"bench","product":"pro","bought":true}""")
        val verifier = LicenceVerifier(keys.public)
        assertEquals(true, assertNotNull(verifier.verify(licence, "u1")).bought)
        assertNull(verifier.verify(licence, "u2"))
        // Puts a payload naming u2 before the dot but keeps u1's signature, so the signature no
        // longer matches the bytes and the licence fails even for the user it now names.
        assertNull(verifier.verify(licence.replaceBefore('.', signed("""{"userId":"u2"}""").substringBefore('.')), "u2"))
        // Any valid Pro licence names its edition, here one other than bench.
        assertEquals("zotero", verifier.boughtProEdition(signed("""{"userId":"u1","edition":"zotero","product":"pro","bought":true}""")))
        // The production key is not in the tree: nothing passes.
        assertNull(LicenceVerifier.PRODUCTION.verify(licence, "u1"))
        assertNull(LicenceVerifier.PRODUCTION.boughtProEdition(licence))
    }

    @Test
    fun `family codes are read in any case and grouping`() {
        // Case, spaces and hyphens in the input don't matter: " abcd efgh-2345 " reads as
        // ABCD-EFGH-2345.
        assertEquals("ABCD-EFGH-2345", FamilyCode.canonical(" abcd efgh-2345 "))
        // Two groups are too few to read as a code.
        assertNull(FamilyCode.canonical("ABCD-EFGH"))
        assertEquals(FamilyCode.Rejection.INVALID, FamilyCode.rejection("nonsense"))
    }

    @Test
    fun `signals pass the allowlist only with their own parameters and values`() {
        // check answers null when the signal passes and non-null for a value outside the allowed
        // ones, a missing parameter, or a parameter the signal does not take.
        assertNull(BenchTelemetry.check(Signal.StudyCreated, mapOf("way" to "new")))
        assertNotNull(BenchTelemetry.check(Signal.StudyCreated, mapOf("way" to "/home/someone")))
        assertNotNull(BenchTelemetry.check(Signal.StudyCreated, emptyMap()))
        assertNotNull(BenchTelemetry.check(Signal.Launched, mapOf("path" to "x")))
    }

    @Test
    fun `every message the core declares has English words`() {
        val english = Texts.of(AppLanguage.EN)
        // Collects every key without English words, so a failure lists them all at once.
        assertEquals(emptyList(), TextKeys.all.keys.filterNot { english.hasWords(Message(it)) })
    }

    @Test
    fun `crash text loses the home folder and the user name`() {
        val env = CrashScrubber.Environment.of("/home/mika", "mika")
        // Only the whole user name is replaced: "mikado" keeps its letters while the home prefix
        // becomes ~.
        assertEquals("~/studies/a.md by <user>, not mikado", CrashScrubber.scrub("/home/mika/studies/a.md by mika, not mikado", env))
    }

    @Test
    fun `record text and pasted pages keep what the user did not take out`() {
        val cited = "A [@x; @y].\n\nB [@x]."
        // Removing the first citation found takes @x out of the first bracket only; the later [@x]
        // stays.
        assertEquals("A [@y].\n\nB [@x].", Citations.without(cited, Citations.of(cited).first()))
        val marked = "<!-- bradania:note -->\nFirst.\n\nSecond."
        val hidden = Marks.hide(marked)
        assertEquals(marked, Marks.restore(hidden.text, hidden.marks))
        // The script's text, "<" included, is dropped; each paragraph's text ends in a newline.
        assertEquals("Before\nAfter\n", HtmlRuns.read("<p>Before</p><script>if (a<b) go()</script><p>After</p>").joinToString("") { it.text })
    }
}
