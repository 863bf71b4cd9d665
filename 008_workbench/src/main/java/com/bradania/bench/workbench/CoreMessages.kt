/*
 * Turns figure-core findings and refusals into keyed messages: a finding becomes "finding.<code>"
 * with its values plus any row, column, suggestion or key it has, and both refusal types share one
 * builder for "refused.<reason>".
 */
package com.bradania.bench.workbench

import com.bradania.bench.figures.FigureRefusal
import com.bradania.bench.figures.Finding
import com.bradania.bench.figures.Refusal

/** Shapes figure-core feedback into workbench messages. */
object CoreMessages {
    fun of(finding: Finding): Message {
        val key = "finding.${finding.code}"
        val values =
            finding.values +
                listOfNotNull(
                    finding.row?.let { "row" to it },
                    finding.column?.let { "column" to it },
                    finding.suggestion?.let { "suggestion" to it },
                    finding.key?.let { "key" to it },
                )
        return Message(key, values)
    }

    fun of(refusal: Refusal): Message =
        refused(refusal.step, refusal.reason, refusal.place, refusal.values)

    fun of(refusal: FigureRefusal): Message =
        refused(refusal.step, refusal.reason, refusal.place, refusal.values)

    private fun refused(
        step: Refusal.Step,
        reason: String,
        place: String?,
        values: Map<String, String>,
    ): Message {
        val key = "refused.$reason"
        // The step name is lower-cased, and the place is added only when one is given.
        val context = listOfNotNull("step" to step.name.lowercase(), place?.let { "place" to it })
        // Context is added last, so a "step" or "place" already in values is replaced.
        return Message(key, values + context)
    }
}
