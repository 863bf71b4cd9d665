package com.bradania.bench.workbench

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlinx.coroutines.withContext

/** Reads [source] and looks at it as replacement data for [file], in the workbench's scope. */
suspend fun Workbench.replacing(file: String, source: Path): DataReplacement.Look =
    withContext(scope.coroutineContext) {
        // Only an IOException becomes a refusal; other exceptions still reach the caller.
        try {
            DataReplacement.of(this@replacing, file, source.name, Files.readAllBytes(source))
        } catch (thrown: IOException) {
            // The refusal names the file by its last path element only.
            DataReplacement.Look.Refused(message("unreadable.cannot_read", "name" to source.name))
        }
    }
