/*
 * Names each format a figure can be saved in, paired with its lowercase id string.
 */
package com.bradania.bench.figures

/**
 * The formats a rendered figure can be saved as, each with its [id].
 */
enum class Output(
    val id: String,
) {
    Pdf("pdf"),
    Svg("svg"),
    Tiff("tiff"),
    Png("png"),
    SourceData("source_data"),
    RScript("r"),
    PythonScript("python"),
}
