package com.bradania.bench.workbench

import com.bradania.bench.data.DataProblem
import com.bradania.bench.data.FigureData
import com.bradania.bench.data.ReadSettings
import com.bradania.bench.data.Resolver
import com.bradania.bench.data.StoredData
import com.bradania.bench.data.Suggestion
import com.bradania.bench.data.Table
import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeColumns
import com.bradania.bench.records.RecipeData

/**
 * The plan for switching a recipe to another figure kind: the reading and the data
 * that hold under the new kind, or why the switch is refused.
 */
class KindPlan private constructor(
    /** The figure kind asked for. */
    val kind: FigureKind,
    /** Why the switch is refused, or null. */
    val refusal: Message?,
    /** The reading that holds; null when refused or when the kind does not change. */
    private val found: Found?,
) {

    /**
     * The recipe keys that switch [recipe] to [kind], only what changes.
     * Empty where there is nothing to switch.
     */
    fun keys(recipe: Recipe): Map<String, Any?> =
        found?.let { f -> keys(recipe, kind, f.kept, f.reading, f.names, f.settings) } ?: emptyMap()

    /** What the switch tells: the reading's messages, and the labels and exclusions dropped. */
    fun says(recipe: Recipe): List<Message> = found?.let {
        val data = recipe.data!!
        it.reading.says + dropped(data, it.kept, it.names)
    } ?: emptyList()

    /** Whether the figure after switching holds the name [name]. */
    fun knows(name: String): Boolean = found == null || DelimitedText.name(name) in found.names

    private class Found(val reading: Reading, val kept: RecipeData, val names: Set<String>, val settings: ReadSettings)

    /** How one reading puts the data: the layout, the columns, and what it says of them. */
    private class Reading(
        val layout: DataLayout,
        val columns: RecipeColumns,
        val says: List<Message>,
        val from: Suggestion? = null,
    )

    companion object {

        /**
         * Plans switching [recipe] to [to]: the translated columns are tried first, then the
         * suggestions for the kind, and the first reading that resolves is kept.
         */
        fun of(recipe: Recipe, to: FigureKind, table: Table, settings: ReadSettings, suggestions: List<Suggestion>): KindPlan {
            val from = recipe.data!!
            // With no Found, keys() and says() are empty and knows() is true for any name.
            if (to == recipe.kind) return KindPlan(to, null, null)
            val translated = translate(from, recipe.kind, to)
            // A box-violin figure takes the suggestions made for a column scatter; each reading is
            // still resolved under BoxViolin.
            val asked = if (to == FigureKind.BoxViolin) FigureKind.ColumnScatter else to
            val guessed = suggestions.filter { it.kind == asked }
                .map { Reading(it.layout, it.columns, listOf(message("kind.columns_read_anew", "kind" to to.id)), from = it) }
            // The translated reading comes first, so it wins over any suggestion that also
            // resolves.
            val readings = listOfNotNull(translated.first) + guessed
            // With no reading at all, the refusal is translate's own reason where it gave one.
            if (readings.isEmpty()) return refused(to, translated.second ?: message("kind.no_columns", "kind" to to.id))
            // The first problem of the first reading that fails is kept as the reason.
            var why: Message? = null
            for (reading in readings) {
                // A suggestion brings its own event values and dose scale, else the recipe's stay.
                val eventValues = reading.from?.eventValues ?: from.eventValues
                val doseIsLog = reading.from?.doseIsLog ?: from.doseIsLog
                // Order and labels are cleared so they play no part in resolving; keys() carries
                // over the ones the new figure still holds.
                val data = from.copy(
                    layout = reading.layout, columns = reading.columns, order = null, labels = emptyMap(),
                    eventValues = eventValues, doseIsLog = doseIsLog,
                )
                val kept = data
                var isKept = kept
                var resolution = Resolver.resolve(to, isKept, table)
                // Exclusions the resolver finds idle are dropped and the data resolved again.
                val waived = resolution.problems.filter {
                    // A NoColumn problem with a row comes from an exclusion, not from a column the
                    // kind reads.
                    it.kind == DataProblem.Kind.ExcludesNothing || (it.kind == DataProblem.Kind.NoColumn && it.row != null)
                }
                if (waived.isNotEmpty()) {
                    // An exclusion is let go only when both row and column match a waived problem;
                    // a null column matches only a null column.
                    val trimmed = isKept.copy(exclude = isKept.exclude.filter { e -> waived.none { it.row == e.row && it.column == e.column } })
                    isKept = trimmed
                    // The data is resolved again only once; problems from the second pass are not
                    // waived.
                    resolution = Resolver.resolve(to, isKept, table)
                }
                val form = resolution.data
                if (form == null) {
                    // A resolution without data is expected to carry a problem; first() throws on
                    // an empty list.
                    if (why == null) why = problem(resolution.problems.first(), to); continue
                }
                // Found holds the trimmed data, so keys() and says() see the exclusions that were
                // dropped.
                return KindPlan(to, null, Found(reading, isKept, names(form), settings))
            }
            return refused(to, why ?: message("kind.no_columns", "kind" to to.id))
        }

        /** The resolver's problem told in terms of the asked kind. */
        private fun problem(p: DataProblem, to: FigureKind): Message =
            if (p.kind == DataProblem.Kind.SubjectTwice) message("kind.subject_twice", "column" to p.column, "row" to p.row, "text" to p.text)
            else message("kind.data_do_not_fit", "kind" to to.id, "problem" to p.kind.id, "column" to p.column, "row" to p.row, "text" to p.text.ifEmpty { null })

        /** The category names a resolved figure holds. */
        private fun names(data: FigureData): Set<String> = when (data) {
            is FigureData.Columns -> data.groups.map { it.category.name }
            is FigureData.Paired -> data.conditions.map { it.name }
            is FigureData.Curves -> data.series.mapNotNull { it.category?.name }
            is FigureData.Survival -> data.groups.mapNotNull { it.category?.name }
            is FigureData.TwoFactors -> data.groups.map { it.name } + data.conditions.map { it.name }
        }.toSet()

        /** What the switch drops: labels of names the figure does not hold, and exclusions let go. */
        private fun dropped(from: RecipeData, kept: RecipeData, names: Set<String>): List<Message> {
            val says = mutableListOf<Message>()
            val labels = from.labels.keys.filter { DelimitedText.name(it) !in names }
            if (labels.isNotEmpty()) says.add(message("dropped.labels", "names" to labels))
            // Dropped exclusions are counted by the size difference, and their reasons are listed
            // once each.
            if (kept.exclude.size < from.exclude.size) {
                val reasons = (from.exclude - kept.exclude.toSet()).map { it.reason }.distinct()
                says.add(message("dropped.exclude", "count" to from.exclude.size - kept.exclude.size, "reasons" to reasons))
            }
            return says
        }

        /**
         * The keys [recipe]'s data is written with under [to]: the layout, the columns, the
         * order, the labels, the units, the event values, the dose scale and the exclusions,
         * each only where it changes.
         */
        private fun keys(recipe: Recipe, to: FigureKind, kept: RecipeData, reading: Reading, names: Set<String>, settings: ReadSettings): Map<String, Any?> {
            val keys = mutableMapOf<String, Any?>()
            val from = recipe.data!!
            if (reading.layout != from.layout) keys["layout"] = reading.layout.id
            // The columns are written in the same form a fresh recipe from this reading would get.
            val columns = Suggestion(to, reading.layout, reading.columns).newRecipe(StoredData(from.file, from.sha256, false), settings)["data"] as Map<*, *>
            keys["columns"] = columns["columns"]
            // Order and labels keep only the names the figure holds; left empty, the key is cleared.
            from.order?.let { order -> if (!order.all { known(names, it) }) keys["order"] = order.filter { known(names, it) }.ifEmpty { null } }
            if (!from.labels.keys.all { known(names, it) }) keys["labels"] = from.labels.filterKeys { known(names, it) }.ifEmpty { null }
            // Only the unit keys of the old kind are renamed to the new kind's keys; other keys
            // pass unchanged.
            val units = from.units.mapKeys { (key, _) -> when (key) {
                Settings.unitKey(recipe.kind) -> Settings.unitKey(to)
                Settings.unitXKey(recipe.kind) -> Settings.unitXKey(to)
                else -> key
            } }
            // Unit keys follow the kind.
            if (units != from.units) keys["units"] = units
            // Dropped event values are written as null, which clears the key.
            if (kept.eventValues != from.eventValues) keys["event_values"] = kept.eventValues?.let {
                mapOf("event" to it.event, "censored" to it.censored)
            }
            // False is written as null, so the key is cleared rather than stored as false.
            if (kept.doseIsLog != from.doseIsLog) keys["dose_is_log"] = kept.doseIsLog.takeIf { it }
            // Kept exclusions are written only when some were dropped; a null column is left out
            // of the entry.
            if (kept.exclude.size < from.exclude.size) keys["exclude"] = kept.exclude.map { e ->
                buildMap<String, Any?> { put("row", e.row); e.column?.let { put("column", it) }; put("reason", e.reason) }
            }.ifEmpty { null }
            return keys
        }

        /**
         * Puts the columns of [data] into the parts [to] reads, with what pools or drops told
         * in the says, or why no such reading exists.
         */
        private fun translate(data: RecipeData, from: FigureKind, to: FigureKind): Pair<Reading?, Message?> {
            val noWay = message("kind.no_columns", "kind" to to.id)
            // Survival data do not translate to or from other kinds.
            if (from == FigureKind.Survival || to == FigureKind.Survival) return null to noWay
            val parts = Parts.of(to, data.layout)
            val uses = Uses.of(data.columns, data.layout)
            val kept = mutableMapOf<String, ColumnUse>()
            val gone = mutableListOf<ColumnRole>()
            // Each column takes its own role or the first other role the kind reads that is
            // still free; shared roles may be taken more than once.
            for ((name, use) in uses) {
                // Example: a Condition column under a kind that reads X but not Group takes X, as
                // long as X is shared or still free.
                val role = (listOf(use.role) + (OTHER_NAMES[use.role] ?: emptyList()))
                    .firstOrNull { it in parts.all && (it.isShared || kept.values.none { u -> u.role == it }) }
                // Only a replicate keeps its series; every other role drops it.
                if (role == null) gone.add(use.role) else kept[name] = ColumnUse(role, if (role == ColumnRole.Replicate) use.series else null)
            }
            // Every required part must be filled; a grouped figure needs each replicate tied to a series.
            val missing = parts.required.filter { r -> kept.values.none { it.role == r } }
            // Only the first missing part is named.
            if (missing.isNotEmpty()) return null to message("kind.needs_part", "kind" to to.id, "part" to missing.first().id)
            if (to == FigureKind.Grouped && kept.values.any { it.role == ColumnRole.Replicate && it.series == null }) return null to noWay
            // Only condition, x and dose columns are told as pooled; the subject is told
            // separately and other lost roles are dropped unsaid.
            val pooled = gone.filter { it == ColumnRole.Condition || it == ColumnRole.X || it == ColumnRole.Dose }
                .map { r -> uses.entries.first { it.value.role == r }.key }
            val says = pooled.map { message("kind.pools", "column" to it, "kind" to to.id) } +
                (if (gone.contains(ColumnRole.Subject)) listOf(message("dropped.subject")) else emptyList())
            // The layout stays the recipe's; the original column order is passed on with the kept
            // uses.
            return Reading(data.layout, Uses.columns(kept, to, uses.keys.toList()), says) to null
        }

        /** A plan that refuses [to] with [why]. */
        private fun refused(to: FigureKind, why: Message): KindPlan = KindPlan(to, why, null)

        /** The roles a column may take instead of its own, in order of preference. */
        private val OTHER_NAMES: Map<ColumnRole, List<ColumnRole>> = mapOf(
            ColumnRole.Group to listOf(ColumnRole.Condition),
            ColumnRole.Condition to listOf(ColumnRole.Group, ColumnRole.X, ColumnRole.Dose),
            ColumnRole.Value to listOf(ColumnRole.Y, ColumnRole.Response),
            ColumnRole.Y to listOf(ColumnRole.Response, ColumnRole.Value),
            ColumnRole.Response to listOf(ColumnRole.Y, ColumnRole.Value),
            ColumnRole.X to listOf(ColumnRole.Dose, ColumnRole.Condition),
            ColumnRole.Dose to listOf(ColumnRole.X, ColumnRole.Condition),
            ColumnRole.OneGroup to listOf(ColumnRole.OneCondition),
            ColumnRole.OneCondition to listOf(ColumnRole.OneGroup),
        )

        /** Whether [names] hold [name], compared as delimited names. */
        private fun known(names: Set<String>, name: String): Boolean = DelimitedText.name(name) in names
    }
}
