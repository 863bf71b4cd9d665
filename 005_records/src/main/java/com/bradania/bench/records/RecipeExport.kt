package com.bradania.bench.records

/** Export intent. */
data class RecipeExport(
    val formats: List<ExportFormat>?,
    val dpi: Int?,
    val sourceData: Boolean,
    val scripts: List<ScriptLanguage>,
)
