package com.bradania.bench.records

/**
 * A format an export can be written in, by its id.
 */
enum class ExportFormat(override val id: String) : Choice {
    /**
     * The lowercase id, not the constant name, is the format's text form.
     */
    Pdf("pdf"),
    Svg("svg"),
    Tiff("tiff"),
    Png("png"),
}
