/*
 * Holds export screen state: outputs, journal rules, optional journal and right, written names,
 * busy flag.
 */
package com.bradania.bench.workbench

class ExportView(
    val outputs: List<OutputView>,
    val rules: List<JournalRule>,
    val journal: Journal?,
    val right: ExportRight?,
    val written: List<String>,
    val isExporting: Boolean,
)
