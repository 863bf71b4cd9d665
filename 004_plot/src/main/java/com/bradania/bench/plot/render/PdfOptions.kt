package com.bradania.bench.plot.render

/** Document metadata. */
data class PdfOptions(
    /** The name written as the document's producer. */
    val producer: String = "Northwind Plot",
)
