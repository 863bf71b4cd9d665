package com.bradania.bench.workbench

import com.bradania.bench.data.StoredData

/** What an import produced, if anything. */
sealed interface ImportResult {
    /** The figure and the data built from the import. */
    data class Done(val figure: String, val data: StoredData) : ImportResult

    /** Nothing was built: these things still stop it. */
    data class Blocked(val blockers: List<Message>) : ImportResult

    /** The import could not run at all. */
    data class Failed(val why: Message) : ImportResult
}
