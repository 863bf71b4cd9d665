package com.bradania.bench.desktop.services

import com.bradania.bench.records.ExportFormat
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import com.bradania.bench.records.TestName

/**
 * Usage signals to TelemetryDeck. They are sent only with a valid [app-id][appId],
 * the build's [sendingEnabled] flag, the caller's permission passed to [apply]
 * (see [sharingAllowed]), and a sink.
 */
class BenchTelemetry(
    private val sink: TelemetrySink?,
    appId: String?,
    private val isRelease: Boolean,
    private val sendingEnabled: Boolean,
    /** The digest the app-id is checked against (see [TelemetryDeckAppIdGuard]). */
    expectedDigest: String = "24ac2ce39bf0f81c8176e47c067dd968ed3a3423286b6231765c870f9e240e5a",
    private val firstSessionDate: () -> String? = { null },
    /** The pseudonymous user passed to the sink when it starts. */
    private val user: () -> String = { "" },
) {
    /** The app-id to report to, or null when it is invalid or the guard does not let it start. */
    val appId: String? = ObservabilityConfig.validAppId(appId)?.let {
        // The id must be well formed and pass the guard. It is fixed at construction, so a
        // rejected id never starts later.
        if (TelemetryDeckAppIdGuard.mayStart(TelemetryDeckAppIdGuard.verdict(it, expectedDigest), isRelease)) it else null
    }

    @Volatile
    var running: Boolean = false
        private set

    /** Start or stop the SDK to follow [allowed]; idempotent, and it never throws (a sink fault is swallowed). */
    @Synchronized
    fun apply(allowed: Boolean) {
        val id = appId
        val live = sink
        if (allowed && sendingEnabled && id != null && live != null) {
            if (!running) {
                // Running is set only when start succeeds, so a failed start is tried again on the
                // next apply.
                runCatching { live.start(id, !isRelease, user()) }.onSuccess { running = true }
            }
        } else if (running) {
            // Running is cleared even when stop throws, so the next allowed apply starts the sink
            // again.
            runCatching { sink?.stop() }
            running = false
        }
    }

    fun launched() = send(Signal.Launched)

    fun studyCreated(way: String) = send(Signal.StudyCreated, "way" to way)

    fun predictionLocked(resultBefore: Boolean) =
        send(Signal.PredictionLocked, "result" to resultBefore.toString())

    fun resultLinked(locked: Boolean, fromFigure: Boolean) =
        send(
            Signal.ResultLinked,
            "locked" to locked.toString(),
            "from" to if (fromFigure) "figure" else "record",
        )

    fun judged(judgment: Judgment, next: NextStep?, locked: Boolean) =
        send(
            Signal.Judged,
            "judgment" to judgment.id,
            "next" to (next?.id ?: "none"),
            "locked" to locked.toString(),
        )

    /** Sends nothing and returns null when there is no figure kind. */
    fun figureCreated(kind: FigureKind?, source: String) =
        kind?.let { send(Signal.FigureCreated, "kind" to it.id, "source" to source) }

    /** Sent only together with a figure kind, like [figureCreated]. */
    fun testChosen(test: String, kind: FigureKind?) =
        kind?.let { send(Signal.TestChosen, "test" to test, "kind" to it.id) }

    fun dataAccepted() = send(Signal.DataAccepted)

    fun exported(right: String, formats: Set<ExportFormat>, scripts: Boolean, sourceData: Boolean, journal: Boolean, panels: Boolean) =
        send(
            Signal.Exported,
            "right" to right,
            "vector" to (formats.any { it == ExportFormat.Pdf || it == ExportFormat.Svg }).toString(),
            "raster" to (formats.any { it == ExportFormat.Png || it == ExportFormat.Tiff }).toString(),
            "scripts" to scripts.toString(),
            "sourceData" to sourceData.toString(),
            "journal" to journal.toString(),
            "panels" to panels.toString(),
        )

    fun proShown(reason: String = "export") = send(Signal.ProShown, "reason" to reason)

    fun groundAdded(via: String, edition: String, section: String) =
        send(Signal.GroundAdded, "via" to via, "edition" to edition, "section" to section)

    fun groundBound(result: String, edition: String) =
        send(Signal.GroundBound, "result" to result, "edition" to edition)

    fun groundRemoved(state: String) = send(Signal.GroundRemoved, "state" to state)

    fun updateShown(required: Boolean) =
        send(Signal.UpdateShown, "kind" to if (required) "required" else "recommended")

    /** Allowlisted like every other signal - see [Signal.FamilyOpened]. */
    fun familyOpened(app: String) = send(Signal.FamilyOpened, "app" to app)

    /** The SDK's acquisition signal, sent without parameters and outside the allowlist. */
    fun newInstall() = deliver("TelemetryDeck.Acquisition.newInstallDetected", emptyMap())

    private fun send(signal: Signal, vararg parameters: Pair<String, String>) {
        val map = parameters.toMap()
        // A signal that fails the allowlist is dropped without notice.
        if (check(signal, map) != null) return
        deliver(signal.type, map)
    }

    private fun deliver(type: String, parameters: Map<String, String>) {
        // Signals sent before apply starts the sink are lost, not queued.
        if (!running) return
        runCatching {
            // The date is added only when it has the four-digit year, two-digit month and
            // two-digit day shape. The digits are not range-checked. A throwing date source or
            // sink drops just this signal.
            val date = firstSessionDate()?.takeIf{it.matches(DAY)}?.let { FIRST_SESSION_DATE to it }
            sink?.signal(type, if (date == null) parameters else parameters + date)
        }
    }

    companion object {
        /** Parameter carrying the first session date, added to a signal when the date is a valid day. */
        const val FIRST_SESSION_DATE = "TelemetryDeck.Acquisition.firstSessionDate"
        /**
         * This is the same type that newInstall sends.
         */
        const val NEW_INSTALL = "TelemetryDeck.Acquisition.newInstallDetected"

        private val DAY = Regex("""\d{4}-\d{2}-\d{2}""")

        /**
         * The app-side allowlist: a signal may carry only its own parameters, each
         * with an allowed value, and must carry all of them. Null means it may go
         * out; otherwise the reason it may not.
         */
        fun check(signal: Signal, parameters: Map<String, String>): String? {
            for ((name, value) in parameters) {
                // One unknown parameter rejects the whole signal.
                val allowed = signal.parameters[name] ?: return "${signal.type} has no parameter $name"
                if (value !in allowed) return "${signal.type}: $name may not be this value"
            }
            // Extra parameters were rejected above. This rejects absent ones, so a signal
            // declaring way but given no parameters yields "lacks way".
            val missing = signal.parameters.keys - parameters.keys
            return if (missing.isEmpty()) null else "${signal.type} lacks ${missing.joinToString()}"
        }

        /** Sharing needs both the build's sending flag and the switch. */
        fun sharingAllowed(sendingEnabled: Boolean, switchOn: Boolean): Boolean =
            sendingEnabled && switchOn

        /** The test to report: the name that ran when one did, otherwise by fit model, otherwise none. Never the result. */
        fun testOf(test: Map<String, Any?>?, fit: Map<String, Any?>?): String =
            test?.get("name")
                ?.let { it as? String }
                ?.takeIf { it in TESTS && it != TestName.None.id }
                ?: when (fit?.get("model")) {
                    "linear" -> "linear_fit"
                    "four_pl" -> "four_pl_fit"
                    else -> TestName.None.id
                }

        /** How the data was handed in, from its file extension - a category, never the path. */
        fun sourceOf(isPasted: Boolean, fileName: String): String {
            if (isPasted) return "paste"
            // Only the text after the last dot counts, in any case. "DATA.CSV" gives csv,
            // "a.csv.gz" gives other, and a name with no dot gives an empty extension, so other.
            return when (fileName.substringAfterLast('.', "").lowercase()) {
                "csv" -> "csv"
                "tab", "tsv" -> "tsv"
                "txt" -> "txt"
                "xlsx", "xlsm" -> "xlsx"
                else -> "other"
            }
        }
    }
}
