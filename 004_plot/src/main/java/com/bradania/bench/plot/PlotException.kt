package com.bradania.bench.plot

/**
 * A plot could not be produced. [reason] identifies the failure, [message]
 * is human-readable context, and [values] carries machine-readable context.
 */
class PlotException internal constructor(
    val reason: Reason,
    message: String,
    cause: Throwable? = null,
    val values: Map<String, String> = emptyMap(),
) : RuntimeException(message, cause) {

    /**
     * Closed set of failure reasons, each with a stable [code].
     */
    enum class Reason(val code: String) {
        /**
         * Each code is the stable machine-readable identifier. An entry can be renamed without
         * changing its code, but editing a code string changes what callers see.
         */
        UnknownPreset("unknown_preset"),

        NoPresetWidth("no_preset_width"),

        InvalidSpec("invalid_spec"),

        UnknownGroup("unknown_group"),

        MissingGlyph("missing_glyph"),

        BadFont("bad_font"),

        FontEmbeddingNotPermitted("font_embedding_not_permitted"),

        TooManyTicks("too_many_ticks"),

        RasterTooLarge("raster_too_large"),
    }
}

/** Throws a [PlotException] with the given [reason], human-readable [message], and optional context [values]. */
fun fail(reason: PlotException.Reason, message: String, vararg values: Pair<String, Any>): Nothing =
    throw PlotException(reason, message, values = values.associate { (k, v) -> k to v.toString() })
