package com.bradania.bench.plot.preset

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The bundled journal preset bank: its source pages, the house defaults and
 * the presets themselves. Decoded from `journal-presets.json` on the
 * classpath.
 */
@Serializable
public data class JournalPresets(
    val version: Int,
    val document: String,
    val sources: Map<String, SourcePage>,
    val house: HouseDefaults,
    val presets: List<JournalPreset>,
) {
    /** Looks a preset up by its [JournalPreset.id]; an unknown id fails with
     *  the `UnknownPreset` reason. */
    public fun byId(id: String): JournalPreset =
        presets.firstOrNull { it.id == id }
            ?: fail(PlotException.Reason.UnknownPreset, "unknown preset \"$id\" (${presets.joinToString { it.id }})")

    public companion object {
        // The leading slash makes this path absolute on the classpath rather than relative to this
        // class's package.
        private const val RESOURCE = "/com/bradania/bench/plot/presets/journal-presets.json"

        /** The bank exactly as this build ships it. */
        public val bundled: JournalPresets by lazy {
            // A throw here leaves bundled unset, so the next access retries.
            val text = JournalPresets::class.java.getResourceAsStream(RESOURCE)
                ?.use { it.readBytes().decodeToString() }
                ?: error("$RESOURCE is missing from the jar")
            // Default Json rejects undeclared keys, so any extra field fails the whole bank.
            parse(text)
        }

        /** Parses a bank document. */
        public fun parse(json: String): JournalPresets =
            Json.decodeFromString(serializer(), json)
    }
}
