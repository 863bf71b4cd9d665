package com.bradania.bench.workbench

/**
 * Everything known about an import in progress.
 */
class ImportState(
    val source: ImportSource,
    val choices: ImportChoices,
    /** Null when there is no reading of the source. */
    val reading: ImportReading?,
    /** When the source could not be turned into a table at all. */
    val unreadable: Message?,
    val isWorking: Boolean,
    /** The name of the figure being imported. */
    val figureName: String,
    /** A problem with the figure name, if any. */
    val nameProblem: Message?,
) {
    /** Every value the reading could not settle under the current choices. */
    val unclear: List<UnclearValue> get() = reading?.unclear(choices) ?: emptyList()

    /** Everything that still stops the import from finishing. */
    val blockers: List<Message>
        get() = listOfNotNull(unreadable) + (reading?.blockers ?: emptyList()) + listOfNotNull(nameProblem)

    /** Whether the import can finish now. */
    val canFinish: Boolean get() = !isWorking && reading != null && blockers.isEmpty()
}
