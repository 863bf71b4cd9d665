/*
 * RecipeEdit queues changes to a figure's recipe as put and remove operations, then replays them
 * in order through a RecipeWriter when apply is called. The higher-level methods (set, reset,
 * setKind, correct, choose, noTest) each queue the main change and then the follow-on removals it
 * implies, such as dropping a tick step when an axis becomes logarithmic. Every check of what the
 * file already holds reads the figure's loaded values, not the queued operations, so earlier edits
 * in the same session are invisible to those checks. Settings that get dropped are reported as
 * messages, which callers read through says.
 */
package com.bradania.bench.workbench

import com.bradania.bench.data.DataProblem
import com.bradania.bench.figures.Finding
import com.bradania.bench.records.AxisScale
import com.bradania.bench.records.Center
import com.bradania.bench.records.ColorBy
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.FitModel
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeWriter
import com.bradania.bench.records.TestName
import com.bradania.bench.records.XyView

/** Collects edits to a figure's recipe and writes them through a [RecipeWriter]. */
class RecipeEdit(private val figure: FigureFile, private val recipe: Recipe?) {

    /**
     * Operations in the order they were queued; nothing clears the list.
     */
    private val ops = mutableListOf<Op>()

    /** Everything said along the way, in order. */
    val says: List<Message> get() = messages
    /**
     * says returns this same list, so a reference taken earlier keeps growing as later edits add
     * messages.
     */
    private val messages = mutableListOf<Message>()

    fun set(path: Array<String>, to: Any) = set(path.toList(), to)
    fun set(path: List<String>, to: Any) { ops.add(Put(path, to)) }
    fun remove(vararg path: String) = remove(path.toList())
    fun remove(path: List<String>) { ops.add(Remove(path)) }

    /**
     * Replays every queued operation in queue order inside the writer's edit block; because ops is
     * never cleared, calling apply again replays the same edits.
     */
    fun apply(writer: RecipeWriter): FigureFile = writer.edited(figure) {
        for (op in ops) {
            when (op) {
                is Put -> this.set(*op.path.toTypedArray(), to = op.value)
                is Remove -> this.remove(*op.path.toTypedArray())
            }
        }
    }

    /**
     * True only when the loaded file itself holds a value at the path; defaults and queued edits
     * do not count.
     */
    fun isOwn(path: List<String>): Boolean = value(path) != null

    /**
     * Walks the nested maps one key at a time; a missing key or a non-map step gives null. For
     * example, ["style","axis","x","min"] reads values["style"]["axis"]["x"]["min"].
     */
    private fun value(path: List<String>): Any? = path.fold(figure.values as Any?) { acc, key ->
        (acc as? Map<*, *>)?.get(key)
    }

    /** Removes a setting the file has, and says what it was. */
    private fun drop(path: Array<String>, why: String) {
        // When the file lacks the setting, nothing is removed or reported, so recipe defaults
        // never produce a message.
        val found = value(path.toList()) ?: return
        remove(*path)
        messages.add(
            message(why, "setting" to path.joinToString("."), "was" to found.toString()),
        )
    }

    fun <T : Any> set(setting: Setting<T>, value: T) {
        // Requires a recipe; a null recipe throws here before anything is queued.
        val recipe = recipe!!
        val path = setting.path(recipe)
        when {
            // Without a test of its own, the confidence goes on a test named None.
            setting === Settings.confidence && !isOwn(listOf("test")) ->
                set(arrayOf("test"), mapOf("name" to TestName.None.id, "confidence" to value))

            else -> set(path, setting.yaml(value))
        }

        // Follow-on removals are queued after the main put, so they replay after it.
        when (setting) {
            Settings.centerOf -> {
                // A center other than the mean cannot keep an error that is measured relative to
                // the mean.
                if (value != Center.Mean && recipe.summary.error in Settings.OF_THE_MEAN)
                    drop(arrayOf("summary", "error"), "also.error_of_the_mean")
            }

            Settings.preset -> {
                Journal.of(value as String)?.let { journal ->
                    val jw = journal.widths.first { it.width == recipe.style.width }
                    if (jw.refusal != null) {
                        // The width is removed only if the file set it, but the message is added
                        // whenever the journal refuses the current width.
                        if (isOwn(listOf("style", "width"))) remove("style", "width")
                        messages.add(
                            message("also.width", "journal" to journal.name, "was" to recipe.style.width.id),
                        )
                    }
                }
            }

            Settings.x.scale -> scale("x", value as AxisScale, recipe)
            Settings.y.scale -> scale("y", value as AxisScale, recipe)

            Settings.view -> {
                // A scatter keeps hidden points only when a fit line is drawn. Any other view with
                // a linear fit loses the fit and band but leaves the points setting alone.
                when {
                    value == XyView.Scatter -> showPoints(recipe.fit.model != FitModel.None)
                    recipe.fit.model == FitModel.Linear ->
                        dropLine("also.no_line_in_time_course", isCourse = true)
                }
            }

            Settings.doseIsLog -> dosesAreLogs(value == true)
        }
    }

    /**
     * Removes the setting's own key, then undoes side effects that depended on its value.
     */
    fun reset(setting: Setting<*>) {
        val recipe = recipe!!
        remove(setting.path(recipe))

        when (setting) {
            Settings.confidence, Settings.marks -> {
                // A test of None left with nothing but its name is no test at all.
                if (recipe.test.name == TestName.None) {
                    // For a setting whose id is "test.confidence" and a file test of {name,
                    // confidence}, removing "confidence" leaves {name}, so the whole test map is
                    // removed.
                    val keys = (figure.values["test"] as? Map<*, *>)?.keys?.minus(setting.id.substringAfter('.'))
                    if (keys == setOf("name")) remove("test")
                }
            }

            Settings.x.scale -> {
                // A dose-response whose doses are not logs falls back to a log10 x axis, so the
                // tick step and any bounds at or below zero are cleared. It requires recipe.data.
                if (recipe.kind == FigureKind.DoseResponse && !(
                        recipe.data!!.doseIsLog
                    )
                ) scale("x", AxisScale.Log10, recipe)
            }

            Settings.doseIsLog -> dosesAreLogs(false)

            Settings.view -> showPoints(recipe.fit.model != FitModel.None)
        }
    }

    /**
     * Log doses drop any explicit x scale. Linear doses with no explicit scale drop the tick step.
     */
    private fun dosesAreLogs(are: Boolean) {
        val hasScale = isOwn(listOf("style", "axis", "x", "scale"))
        if (are) {
            drop(arrayOf("style", "axis", "x", "scale"), "also.doses_are_logs")
        } else if (!hasScale) {
            drop(arrayOf("style", "axis", "x", "ticks_every"), "also.linear_axis_only")
        }
    }

    /** A non-linear scale drops the tick step and any bound at or below zero. */
    private fun scale(which: String, to: AxisScale, recipe: Recipe) {
        if (to == AxisScale.Linear) return
        val now = if (which == "x") recipe.style.x else recipe.style.y
        drop(arrayOf("style", "axis", which, "ticks_every"), "also.linear_axis_only")
        // A missing bound counts as 1.0, so only set bounds at or below zero are dropped. For
        // example, a min of -2 is dropped, while a min of 0.5 is kept.
        if ((now.min ?: 1.0) <= 0.0) {
            drop(arrayOf("style", "axis", which, "min"), "also.not_on_log_axis")
        }
        if ((now.max ?: 1.0) <= 0.0) {
            drop(arrayOf("style", "axis", which, "max"), "also.not_on_log_axis")
        }
    }

    /**
     * isCourse defaults to whether the recipe's view is a time course. The band removal is queued
     * even when the file has no band, and it adds no message.
     */
    private fun dropLine(why: String, isCourse: Boolean = recipe?.style?.view == XyView.TimeCourse) {
        drop(arrayOf("fit"), why)
        remove("style", "band")
        // Outside a time course, a scatter without a line shows its points.
        if (!isCourse) showPoints(false)
    }

    private fun showPoints(hasLine: Boolean) {
        // Only an explicit showPoints of false is dropped; a null value counts as shown.
        if (!hasLine && (recipe?.style?.showPoints ?: true) == false) {
            drop(arrayOf("style", "points"), "also.points_shown")
        }
    }

    /** Switches the figure's kind, dropping what the new kind can't keep. */
    fun setKind(plan: KindPlan) {
        val recipe = recipe!!
        val kind = plan.kind
        // Switching to the current kind queues nothing and adds no messages.
        if (kind == recipe.kind) return
        set(arrayOf("kind"), kind.id)
        messages.addAll(plan.says(recipe))

        // A null value in the plan removes that data key; any other value replaces it.
        val keys = plan.keys(recipe)
        for ((key, value) in keys) {
            if (value == null) remove("data", key)
            else set(arrayOf("data", key), value)
        }

        val test = recipe.test
        val named = listOfNotNull(test.control) + test.pairs.flatMap { it.toList() }
        // A test survives only if the new kind allows it and the plan knows every group it names,
        // meaning the control and both members of each pair. getValue throws if the kind is
        // missing from TESTS.
        if (test.name != TestName.None &&
            !(test.name in TESTS.getValue(kind) && named.all(plan::knows))
        ) {
            remove("test")
            messages.add(message("dropped.test", "name" to test.name.id))
        }
        if (recipe.fit.model !in FITS.getValue(kind)) {
            if (recipe.fit.model != FitModel.None) {
                messages.add(message("dropped.fit", "model" to recipe.fit.model.id))
            }
            // A dose-response always needs a fit, so an incompatible model is replaced by 4PL;
            // other kinds drop the fit entirely.
            if (kind == FigureKind.DoseResponse) set(arrayOf("fit"), mapOf("model" to FitModel.FourPl.id))
            else remove("fit")
        }

        // Subjects are judged from the new column map when the plan supplies one, otherwise from
        // the current recipe's columns.
        val hasSubjects = if (keys.containsKey("columns")) (keys["columns"] as Map<*, *>).containsKey("subject")
            else recipe.data?.columns?.subject != null
        for (setting in Settings.refusedByFormat(kind, hasSubjects)) {
            val path = setting.path(recipe)
            // Colouring by group is kept when the style asks for it.
            val followsDefault = setting === Settings.colourBy && recipe.style.colorBy == ColorBy.Group
            if (isOwn(path) && !followsDefault)
                drop(path.toTypedArray(), "dropped.setting")
        }
        if (kind == FigureKind.Xy && isOwn(listOf("style", "band")))
            drop(arrayOf("style", "band"), "dropped.setting")

        if (kind == FigureKind.Xy && recipe.style.view == XyView.Scatter) showPoints(hasLine = false)

        // Without its own x scale, a dose-response is treated as non-linear, so an explicit tick
        // step is dropped.
        if (kind == FigureKind.DoseResponse && !isOwn(listOf("style", "axis", "x", "scale")))
            drop(arrayOf("style", "axis", "x", "ticks_every"), "also.linear_axis_only")
    }

    /** Applies a finding's suggestion to the key it names. */
    fun correct(finding: Finding): Boolean {
        // With no suggestion or no key, nothing is queued and the method returns false.
        val to = finding.suggestion ?: return false
        val key = finding.key ?: return false
        val path = key.split('.')
        // The wrong name is the finding's column for a missing-column problem, otherwise its
        // "text" value. Names are compared after DelimitedText.name on both sides.
        val wrong = finding.column?.takeIf { finding.code == DataProblem.Kind.NoColumn.id }
            ?: finding.values["text"] as String?

        fun isWrong(name: Any?) =
            name is String && wrong != null &&
                DelimitedText.name(name) == DelimitedText.name(wrong)

        // Replaces the wrong column name wherever it appears in the value.
        fun renamed(value: Any?): Any? = when (value) {
            is String -> if (isWrong(value)) to else value
            is List<*> -> value.map { renamed(it) }.distinct()
            is Map<*, *> -> value.mapValues { renamed(it.value) }
            else -> value
        }

        // Replaces the wrong column name among the map's keys.
        fun rekeyed(value: Any?): Map<Any?, Any?>? =
            (value as? Map<*, *>)?.entries?.associate { (k, v) -> (if (isWrong(k)) to else k) to v }

        val parent = value(path)
        // Other style keys, except the font family, take the suggestion as a number: "0.5" becomes
        // 0.5. Non-numeric text gives null and the method returns false, as does a missing list or
        // map.
        val rewritten = when {
            // Any key under data.columns rewrites the whole columns map, since the wrong name may
            // sit anywhere in it. The renamed lists pass through distinct, so renaming to a name
            // already present leaves one copy.
            path.take(2) == listOf("data", "columns") -> renamed(value(listOf("data", "columns")))
            // For a missing column, the wrong name is a key of the where map. For other problems
            // under where or order, it is among the values.
            key == "data.where" && finding.code == DataProblem.Kind.NoColumn.id -> rekeyed(parent)
            key == "data.where" || key == "data.order" -> renamed(parent)
            // Labels and colours are keyed by column name. If the suggestion is already a key,
            // associate keeps whichever entry comes later.
            key == "data.labels" || key == "style.colors" -> rekeyed(parent)
            key == "data.exclude" -> (parent as? List<*>)?.map { line ->
                (line as? Map<*, *>)?.mapValues { (k, v) ->
                    if (k == "column") renamed(v) else v
                }
            }
            key == "test.pairs" -> (parent as? List<*>)?.map { renamed(it) }
            else -> if (path[0] == "style" && key != "style.font.family") to.toDoubleOrNull() else to
        } ?: return false
        // Writes at data.columns to match the map rewritten above.
        if (path.take(2) == listOf("data", "columns")) set(arrayOf("data", "columns"), rewritten)
        else set(path, rewritten)
        return true
    }

    fun choose(candidate: Candidate) {
        val recipe = recipe!!
        val old = figure.values["test"] as? Map<*, *>
        // Only a string "show" option from the file's test is carried into the new test.
        val show = (old?.get("show") as? String)?.let { mapOf("show" to it) } ?: emptyMap()
        // The carried show value overrides any show in the candidate's test, because map plus
        // keeps the right-hand keys.
        if (candidate.test != null) set(arrayOf("test"), candidate.test + show)
        else if (old != null) remove("test")
        // Only XY figures take their fit line from the candidate.
        if (recipe.kind == FigureKind.Xy) line(candidate.fit, recipe)
    }

    private fun line(fit: Map<String, Any?>?, recipe: Recipe) {
        if (fit != null) set(arrayOf("fit"), fit)
        else if (isOwn(listOf("fit"))) dropLine("also.no_line")
        // Adding a fit clears a time-course view from the style.
        if (fit != null && recipe.style.view == XyView.TimeCourse) remove("style", "view")
    }

    fun noTest() {
        val test = recipe?.test
        // A confidence other than 0.95 stays on a test named None, except on XY figures.
        val confidence = test?.confidence?.takeIf { it != 0.95 && recipe?.kind != FigureKind.Xy }
        // A kept confidence stays on a test named None. In every other case, the test key is
        // removed.
        if (confidence != null) set(arrayOf("test"), mapOf("name" to TestName.None.id, "confidence" to confidence))
        else remove("test")
        if (recipe?.kind == FigureKind.Xy) dropLine("also.no_line")
    }

    /**
     * setKind reads these tables. DoseResponse and Panels allow no test, so any named test is
     * dropped on switching to them.
     */
    companion object {
        /** Tests each kind of figure can run. */
        val TESTS: Map<FigureKind, Set<TestName>> = mapOf(
            FigureKind.ColumnScatter to setOf(
                TestName.TTest, TestName.MannWhitney, TestName.OneWayAnova, TestName.KruskalWallis,
            ),
            FigureKind.BoxViolin to setOf(
                TestName.TTest, TestName.MannWhitney, TestName.OneWayAnova, TestName.KruskalWallis,
            ),
            FigureKind.Paired to setOf(TestName.PairedTTest, TestName.WilcoxonSignedRank),
            FigureKind.Xy to setOf(TestName.Pearson, TestName.Spearman),
            FigureKind.DoseResponse to emptySet(),
            FigureKind.Survival to setOf(TestName.LogRank),
            FigureKind.Grouped to setOf(TestName.TwoWayAnova),
            FigureKind.Panels to emptySet(),
        )

        /** Fit models each kind of figure allows. */
        val FITS: Map<FigureKind, Set<FitModel>> = FigureKind.entries.associateWith {
            // DoseResponse allows only FourPl, not None, so switching to it from any other model
            // queues a 4PL fit.
            when (it) {
                FigureKind.Xy -> setOf(FitModel.None, FitModel.Linear)
                FigureKind.DoseResponse -> setOf(FitModel.FourPl)
                else -> setOf(FitModel.None)
            }
        }
    }

    /**
     * One queued edit, addressed by its key path from the recipe's root.
     */
    private sealed interface Op {
        val path: List<String>
    }

    /**
     * Holds a non-null value, so removal is always queued as a Remove rather than a null Put.
     */
    private class Put(override val path: List<String>, val value: Any) : Op

    private class Remove(override val path: List<String>) : Op
}
