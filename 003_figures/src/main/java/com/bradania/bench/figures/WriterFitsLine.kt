/*
 * Wraps a Writer as a function that turns each FitOutcome into its line text.
 */
package com.bradania.bench.figures

private class WriterFitsLine(
    private val writer: Writer,
) : (FitOutcome) -> String {
    override fun invoke(outcome: FitOutcome): String {
        return writer.line(
            outcome
        )
    }
}
