/*
 * Runs the statistics a recipe asks for on one kind of figure data and returns a single Computed
 * record. The record holds per-cell summaries with the point and bar to draw, an optional test
 * outcome with its comparisons, line or four-parameter fits, and Kaplan–Meier curves. The
 * companion of() builds one instance and calls run() once. run() branches on the FigureData
 * subtype, builds cells, then hands the data to the matching test or fit helper. Every helper that
 * can fail records a Refusal in one shared list and returns null, and result() copies that list,
 * so result() must run after all the steps.
 */
package com.bradania.bench.figures

import com.bradania.bench.data.FigureData
import com.bradania.bench.data.Value
import com.bradania.bench.records.Adjustment
import com.bradania.bench.records.Center
import com.bradania.bench.records.Comparison
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.FitModel
import com.bradania.bench.records.Near
import com.bradania.bench.records.PostHoc
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeTest
import com.bradania.bench.records.Spread
import com.bradania.bench.records.TTestVariant
import com.bradania.bench.records.TestName
import com.bradania.bench.records.XyView
import com.bradania.bench.stats.Alternative
import com.bradania.bench.stats.CellComparison
import com.bradania.bench.stats.ComparisonsOffered
import com.bradania.bench.stats.Correlation
import com.bradania.bench.stats.Descriptive
import com.bradania.bench.stats.DoseResponse
import com.bradania.bench.stats.Dunn
import com.bradania.bench.stats.DunnAdjustment
import com.bradania.bench.stats.Dunnett
import com.bradania.bench.stats.FixedCurve
import com.bradania.bench.stats.KruskalWallis
import com.bradania.bench.stats.LinearRegression
import com.bradania.bench.stats.OneWay
import com.bradania.bench.stats.PValueAdjustment
import com.bradania.bench.stats.Pairwise
import com.bradania.bench.stats.RankTests
import com.bradania.bench.stats.StatsException
import com.bradania.bench.stats.Summary
import com.bradania.bench.stats.Survival
import com.bradania.bench.stats.TTestResult
import com.bradania.bench.stats.TTests
import com.bradania.bench.stats.Tukey
import com.bradania.bench.stats.TwoWayAnova
import com.bradania.bench.stats.TwoWayComparisons

/**
 * Runs the summaries, tests, comparisons and fits a recipe asks for on figure data.
 *
 * Throws nothing — a calculation that cannot be done enters [Computed.refusals].
 */
class Analysis private constructor(private val recipe: Recipe, private val data: FigureData) {

    /**
     * Read once at construction; every helper below takes the test name, variant, post-hoc choice
     * and comparison settings from here.
     */
    private val test: RecipeTest = recipe.test
    /**
     * Used as the confidence level for tests, comparisons, fits and survival curves. The error-bar
     * summaries use ERROR_BAR_CONFIDENCE instead.
     */
    private val confidence: Double = test.confidence
    /**
     * The recipe's alternative is matched to the stats enum by its id, so both enums must share
     * ids. first() throws when no entry matches.
     */
    private val alternative: Alternative = Alternative.entries.first { it.id == test.alternative.id }
    /**
     * Appended only by refuse() and read only by result(), which passes it through distinct(). A
     * refusal repeated for every cell is therefore reported once.
     */
    private val refusals = mutableListOf<Refusal>()

    /** Spreads that describe a mean; they do not go with a median. */
    private val OF_THE_MEAN = setOf(Spread.Sd, Spread.Sem, Spread.Ci95)

    /**
     * The when is exhaustive over the FigureData subtypes. Each branch builds its cells first and
     * then passes its test as an argument to result(), so any refusals from the test are already
     * in the list when result() copies it.
     */
    private fun run(): Computed =
        when (val figureData = data) {
            is FigureData.Columns -> {
                // One cell per group. A centre is drawn only for a column-scatter figure; other
                // column kinds get the summary alone.
                val cells = figureData.groups.map {
                    cell(Place(it.category.name, null), it.values, hasCentre = recipe.kind == FigureKind.ColumnScatter)
                }
                result(cells, test = columnsTest(figureData))
            }

            is FigureData.Paired -> {
                // Each condition's cell takes that condition's value from every subject and skips
                // subjects with no value there, so cells of one figure can have different counts.
                val cells = figureData.conditions.mapIndexed { c, condition ->
                    cell(Place(null, condition.name), figureData.subjects.mapNotNull { it.values[c] })
                }
                // Records both the number of subjects and the number with complete values
                // alongside the paired test.
                result(cells, subjects = SubjectCount(figureData.subjects.size, figureData.complete.size), test = pairedTest(figureData))
            }

            is FigureData.Curves -> {
                // Dose-response figures and time-course views are summarised at each x. Any other
                // XY figure becomes one pooled cell per series.
                val byDose = recipe.kind == FigureKind.DoseResponse || recipe.style.view == XyView.TimeCourse
                val cells = figureData.series.flatMap { group ->
                    val place = Place(group.category?.name, null)
                    if (byDose) {
                        // One cell per x value of the series, with x stored on the cell so the
                        // summary can be drawn at that position.
                        group.byX().map { cell(place, it.y, x = it.x.value) }
                    } else {
                        // All y values of the series are pooled into one cell, and no centre is
                        // drawn for it.
                        listOf(cell(place, group.points.flatMap { it.y }, hasCentre = false))
                    }
                }
                // Correlation and fits each work per series, so one failing series leaves the
                // others in the result.
                result(cells, test = correlation(figureData), fits = fits(figureData))
            }

            is FigureData.Survival -> {
                val curves = Survival.kaplanMeier(figureData.times, figureData.status, figureData.names, confidence)
                // The log-rank test runs only when the recipe names it. A failure becomes a Test
                // refusal with no place.
                val logRank = if (test.name != TestName.LogRank) null else attempt(Refusal.Step.Test, null) {
                    TestOutcome.LogRank(Survival.logRank(figureData.times, figureData.status, figureData.names))
                }
                // Survival cells carry only the number of subjects.
                val cells = figureData.groups.map { CellResult(Place(it.category?.name, null), null, it.subjects.size, null, null) }
                // result() always sets survival to null, so the curves are put in afterwards.
                result(cells, test = logRank).copy(survival = curves)
            }

            is FigureData.TwoFactors -> {
                // Cells are built group by group, and within each group condition by condition.
                // cells[g][c] is the value list for group g and condition c.
                val groupCells = figureData.groups.withIndex().flatMap { (g, group) ->
                    figureData.conditions.mapIndexed { c, condition ->
                        cell(Place(group.name, condition.name), figureData.cells[g][c])
                    }
                }
                result(groupCells, test = twoWay(figureData))
            }
        }

    /**
     * survival is always null here. refusals.distinct() copies the list at the moment of the call,
     * so later refusals would not appear in this result.
     */
    private fun result(
        cells: List<CellResult>,
        subjects: SubjectCount? = null,
        test: TestOutcome? = null,
        fits: List<FitOutcome> = emptyList(),
    ) = Computed(cells, subjects, test, fits, survival = null, refusals.distinct())

    /**
     * The return type is Nothing? so a helper with any nullable return type can write return
     * refuse(...). The extra values become strings via toString(); if two share a key, associate
     * keeps the last one.
     */
    private fun refuse(step: Refusal.Step, reason: String, detail: String, place: String? = null, vararg values: Pair<String, Any>): Nothing? {
        refusals += Refusal(step, reason, detail, place, values.associate { it.first to it.second.toString() })
        return null
    }

    /**
     * Only StatsException and other RuntimeExceptions are caught. Either way a null result comes
     * back and the refusal is tagged with the given step and place.
     */
    private fun <T> attempt(step: Refusal.Step, place: String?, calculate: () -> T): T? = try {
        calculate()
    } catch (refusal: StatsException) {
        // A StatsException supplies its own reason id and detail text.
        refuse(step, refusal.reason.id, refusal.detail, place); null
    } catch (crash: RuntimeException) {
        // Any other failure is recorded as a generic one.
        refuse(step, RefusalReason.Failed.id, crash.toString(), place); null
    }

    /**
     * Builds one cell. For example, [4.0] gives n 1, no summary and a centre of 4.0 with no bar.
     * An empty list gives n 0 and no centre.
     */
    private fun cell(place: Place, values: List<Value>, x: Double? = null, hasCentre: Boolean = true): CellResult {
        val numbers = values.map { it.value }.toDoubleArray()
        // Descriptive statistics are computed only for two or more values.
        val summary = if (numbers.size < 2) null else Descriptive.summarize(numbers, ERROR_BAR_CONFIDENCE)
        // The elvis belongs to the else branch. It fires only when there is exactly one value,
        // because two or more values always produce a summary.
        val drawn = if (!hasCentre || numbers.isEmpty()) null else summary?.let { centre(it) }
            ?: Centre(numbers[0], null, null)
        return CellResult(place, x, numbers.size, summary, drawn)
    }

    /**
     * Picks the mean or the median as the centre, then the bar ends from the chosen spread. For
     * example, with mean 10 and sd 2, Sd gives a bar from 8 to 12.
     */
    private fun centre(s: Summary): Centre {
        val mid = if (recipe.summary.center == Center.Mean) s.mean else s.median
        // A spread of the mean does not go with a median; the centre is then drawn without a bar.
        val error = recipe.summary.error
        // This check runs for every cell, so the same refusal is added many times; distinct() in
        // result() collapses the copies.
        if (recipe.summary.center == Center.Median && error in OF_THE_MEAN) {
            refuse(Refusal.Step.Summary, RefusalReason.ErrorBarNeedsMean.id,
                "summary.error ${error.id} is of the mean; with center: median use iqr, range or none",
                null, "error" to error.id)
            return Centre(mid, null, null)
        }
        // The when covers every Spread, so a new spread must be added here too.
        return when (error) {
            Spread.Sd -> Centre(mid, mid - s.sd, mid + s.sd)
            Spread.Sem -> Centre(mid, mid - s.sem, mid + s.sem)
            // Ci95 uses the summary's own interval ends rather than mid plus or minus a width.
            Spread.Ci95 -> Centre(mid, s.ciLow, s.ciHigh)
            Spread.Iqr -> Centre(mid, s.q1, s.q3)
            Spread.Range -> Centre(mid, s.min, s.max)
            Spread.None -> Centre(mid, null, null)
        }
    }

    /**
     * An empty group is refused before any test runs, with the group's name as the place. Test
     * names that do not apply to columns return null without a refusal.
     */
    private fun columnsTest(data: FigureData.Columns): TestOutcome? {
        if (test.name == TestName.None) return null
        val groups = data.groups
        groups.firstOrNull { it.values.isEmpty() }?.let {
            return refuse(Refusal.Step.Test, StatsException.Reason.TooFewValues.id,
                "the group ${it.category.name} has no value", it.category.name)
        }
        // TTest and MannWhitney compare only the first two groups, so twoGroups refuses unless
        // there are exactly two.
        return when (test.name) {
            TestName.TTest, TestName.MannWhitney -> twoGroups(groups.size, "groups") {
                val a = Place(groups[0].category.name, null)
                val b = Place(groups[1].category.name, null)
                val first = groups[0].numbers
                val second = groups[1].numbers
                if (test.name == TestName.MannWhitney) {
                    mannWhitney(a, b, first, second)
                } else {
                    // Only the Student variant pools variances; any other variant runs Welch's
                    // t-test.
                    val r = if (test.variant == TTestVariant.Student)
                        TTests.student(first, second, alternative, confidence)
                    else TTests.welch(first, second, alternative, confidence)
                    t(a, b, r)
                }
            }
            TestName.OneWayAnova -> oneWay(data)
            TestName.KruskalWallis -> kruskal(data)
            else -> null
        }
    }

    /**
     * Any test name other than None and WilcoxonSignedRank runs a paired t-test on conditions 0
     * and 1.
     */
    private fun pairedTest(data: FigureData.Paired): TestOutcome? {
        if (test.name == TestName.None) return null
        return twoGroups(data.conditions.size, "conditions") {
            val a = Place(null, data.conditions[0].name)
            val b = Place(null, data.conditions[1].name)
            val first = data.numbers(0)
            val second = data.numbers(1)
            if (test.name == TestName.WilcoxonSignedRank) {
                val r = RankTests.wilcoxonSignedRank(first, second, alternative)
                // The signed-rank line has no difference or interval. It compares the second
                // condition against the first.
                TestOutcome.SignedRank(a, b, r, ComparisonLine(b, a, null, null, null,
                    Statistic("V", r.v), r.pValue, null))
            } else {
                t(a, b, TTests.paired(first, second, alternative, confidence))
            }
        }
    }

    /**
     * Refuses when the count is not 2, with the count and the noun in the refusal values;
     * otherwise the calculation runs under attempt.
     */
    private fun twoGroups(count: Int, of: String, calculate: () -> TestOutcome): TestOutcome? =
        if (count != 2) refuse(Refusal.Step.Test, RefusalReason.NeedsTwoGroups.id,
            "test.name ${test.name.id} compares 2 $of, the data have $count",
            null, "count" to count, "of" to of)
        else attempt(Refusal.Step.Test, null, calculate)

    /**
     * The line compares the second group against the first and carries U from r.w, with no
     * difference or interval.
     */
    private fun mannWhitney(a: Place, b: Place, first: DoubleArray, second: DoubleArray): TestOutcome {
        val r = RankTests.mannWhitney(first, second, alternative)
        return TestOutcome.MannWhitney(a, b, r, ComparisonLine(b, a, null, null, null,
            Statistic("U", r.w), r.pValue, null))
    }

    /**
     * Negates the estimate and the statistic, then swaps and negates the interval ends. For
     * example, estimate 1.5 with interval [0.5, 2.5] becomes difference -1.5, low -2.5, high -0.5.
     */
    private fun t(a: Place, b: Place, r: TTestResult): TestOutcome {
        // Reported as the second group minus the first.
        return TestOutcome.T(a, b, r, tidy(ComparisonLine(b, a,
            -r.estimate,
            r.ciHigh?.let { -it },
            r.ciLow?.let { -it },
            Statistic("t", -r.statistic),
            r.pValue,
        )))
    }

    /**
     * A test that fails returns null, and its refusal is already recorded, so no comparisons are
     * attempted.
     */
    private fun oneWay(data: FigureData.Columns): TestOutcome? {
        val groups = data.groups.map { it.numbers }
        if (test.welch) {
            // offer()'s answer is ignored here; the call is made only for the refusal it may
            // record.
            val welch = attempt(Refusal.Step.Test, null) { OneWay.welch(groups) } ?: return null
            // No comparisons follow Welch's ANOVA; this only records a refusal if some were asked for.
            offer(ComparisonsOffered.After.WelchOneWay, ComparisonsOffered.Of.Groups)
            return TestOutcome.WelchOneWay(welch)
        }
        // For the classic ANOVA, comparisons run only when offer() returns true.
        val anova = attempt(Refusal.Step.Test, null) { OneWay.anova(groups) } ?: return null
        return TestOutcome.OneWay(anova,
            if (offer(ComparisonsOffered.After.OneWay, ComparisonsOffered.Of.Groups)) oneWayComparisons(data, groups) else null)
    }

    /** Refuses when the choice cannot happen; answers whether the comparisons are to be done. */
    private fun offer(after: ComparisonsOffered.After, of: ComparisonsOffered.Of): Boolean {
        // With no post-hoc requested, nothing is refused and no comparisons follow.
        if (test.postHoc == PostHoc.None) return false
        // ComparisonsOffered decides, from the preceding test and what is compared, whether this
        // post-hoc is offered. A non-null reason means it is not.
        val reason = ComparisonsOffered.refusal(after, of)
        if (reason != null) {
            refuse(Refusal.Step.Comparisons, reason.id, "test.post_hoc ${test.postHoc.id} is not offered here")
            return false
        }
        return true
    }

    /** What to offer in answer to a name that is not there — appended after the refusal it explains. */
    private fun hint(wrong: String, names: List<String>) =
        Near.hint(wrong, names)?.let { "; $it" } ?: ""

    private class Chosen(val control: String?, val pairs: List<Pair<String, String>>)

    /**
     * Reads `test.control` and `test.pairs` against the names in the data, or refuses: a name that
     * is not there, a pair given twice, or a group paired with itself.
     */
    private fun chosen(names: List<String>, of: String = "group"): Chosen? {
        /**
         * The control is optional; a null control passes this check.
         */
        val control = test.control?.let(DelimitedText::name)
        if (control != null && control !in names) {
            return refuse(Refusal.Step.Comparisons, RefusalReason.UnknownGroup.id,
                "test.control: the data have no $of $control${hint(control, names)}",
                null, "text" to control)
        }
        /**
         * For any other comparison choice, the pairs in the recipe are not read.
         */
        if (test.compare != Comparison.Pairs) return Chosen(control, emptyList())

        /**
         * Both names of each pair are read through DelimitedText.name, in the same way as the
         * control.
         */
        val pairs = test.pairs.map { DelimitedText.name(it.first) to DelimitedText.name(it.second) }
        /**
         * Only the first unknown name, in pair order, is reported.
         */
        pairs.flatMap { listOf(it.first, it.second) }.firstOrNull { it !in names }?.let {
            return refuse(Refusal.Step.Comparisons, RefusalReason.UnknownGroup.id,
                "test.pairs: the data have no group $it${hint(it, names)}", null, "text" to it)
        }
        // A pair is unordered: (a, b) and (b, a) are the same pair.
        val repeated = pairs.any { it.first == it.second } ||
            pairs.map { setOf(it.first, it.second) }.let { it.distinct().size != it.size }
        /**
         * For example, (A, B) with (B, A) makes the set {A, B} twice and is refused, and (A, A)
         * alone is also refused.
         */
        if (repeated) {
            return refuse(Refusal.Step.Comparisons, RefusalReason.RepeatedPair.id,
                "test.pairs has a pair twice, or a group with itself")
        }
        return Chosen(control, pairs)
    }

    /**
     * When chosen() refuses, null comes back and the one-way outcome carries no comparisons. Every
     * line compares names[second] against names[first] of the index pair returned by the stats
     * call.
     */
    private fun oneWayComparisons(data: FigureData.Columns, groups: List<DoubleArray>): Comparisons? {
        val names = data.groups.map { it.category.name }
        val chosen = chosen(names) ?: return null
        val control = chosen.control
        return attempt(Refusal.Step.Comparisons, null) {
            when (test.postHoc) {
                // Tukey compares every pair of groups and ignores the control and the listed
                // pairs.
                PostHoc.Tukey -> {
                    val r = Tukey.hsd(groups, confidence)
                    val lines = r.comparisons.map {
                        ComparisonLine(Place(names[it.second], null), Place(names[it.first], null),
                            it.diff, it.lower, it.upper, Statistic("q", it.statistic), it.pAdjusted, null)
                    }
                    Comparisons(r.method, null, Comparisons.Compared.Groups, null, r.comparisons.size, r.confLevel, r.df, lines)
                }
                PostHoc.Dunnett -> {
                    val (values, labels) = data.flat()
                    // control!! throws inside attempt when no control was given, and attempt
                    // records that as a Failed refusal.
                    val r = Dunnett.test(values, labels, control!!, confidence)
                    val lines = r.comparisons.map {
                        ComparisonLine(Place(it.group, null), Place(r.control, null),
                            it.diff, it.ciLow, it.ciHigh, Statistic("t", it.t), it.p, null)
                    }
                    Comparisons(PostHoc.Dunnett.id, null, Comparisons.Compared.Groups, r.control,
                        r.comparisons.size, r.confidence, r.df, lines)
                }
                PostHoc.Sidak, PostHoc.Bonferroni -> {
                    val adjustment = if (test.postHoc == PostHoc.Sidak) PValueAdjustment.Sidak else PValueAdjustment.Bonferroni
                    // VsControl passes the control's index; Pairs maps the names to indices. Any
                    // other choice passes null to Pairwise.tTests.
                    val pairs = when (test.compare) {
                        Comparison.VsControl -> Pairwise.againstControl(names.size, names.indexOf(control!!))
                        Comparison.Pairs -> chosen.pairs.map { names.indexOf(it.first) to names.indexOf(it.second) }
                        else -> null
                    }
                    // Both the adjusted and the raw p-values go onto each line.
                    val r = Pairwise.tTests(groups, adjustment, pairs, confidence)
                    // The control is named on the result only when the comparisons are against it.
                    val againstControl = if (test.compare == Comparison.VsControl) chosen.control else null
                    val lines = r.comparisons.map {
                        ComparisonLine(Place(names[it.second], null), Place(names[it.first], null),
                            it.diff, it.ciLow, it.ciHigh, Statistic("t", it.statistic), it.pAdjusted, it.pValue)
                    }
                    Comparisons(test.postHoc.id, null, Comparisons.Compared.Groups, againstControl,
                        r.comparisons.size, r.confidence, r.df, lines)
                }
                // No comparisons of these kinds after a one-way ANOVA.
                PostHoc.Dunn, PostHoc.None -> null
            }
        }
    }

    /**
     * Kruskal–Wallis runs on the flattened values and labels. Dunn's comparisons follow only when
     * offer() and chosen() both succeed; otherwise the Kruskal outcome is still returned without
     * them.
     */
    private fun kruskal(data: FigureData.Columns): TestOutcome? {
        val (values, labels) = data.flat()
        val kruskal = attempt(Refusal.Step.Test, null) { KruskalWallis.test(values, labels) } ?: return null
        if (!offer(ComparisonsOffered.After.KruskalWallis, ComparisonsOffered.Of.Groups)) {
            return TestOutcome.Kruskal(kruskal, null)
        }
        val names = data.groups.map { it.category.name }
        // A refusal from chosen() keeps the test result and drops only the comparisons.
        val chosen = chosen(names) ?: return TestOutcome.Kruskal(kruskal, null)
        val dunn = attempt(Refusal.Step.Comparisons, null) {
            // A one-to-one mapping of the recipe's adjustment to Dunn's.
            val adjustment = when (test.adjust) {
                Adjustment.Bonferroni -> DunnAdjustment.Bonferroni
                Adjustment.Holm -> DunnAdjustment.Holm
                Adjustment.Sidak -> DunnAdjustment.Sidak
                Adjustment.None -> DunnAdjustment.None
            }
            // Pairs are handed to Dunn with the second name first.
            val pairs = when (test.compare) {
                // The control comes from chosen() and is already known to be one of the group
                // names here.
                Comparison.VsControl -> Dunn.againstControl(labels, chosen.control!!)
                // For example, names [A, B, C] with no control or pairs give (B, A), (C, A) and
                // (C, B).
                Comparison.Pairs -> chosen.pairs.map { it.second to it.first }
                else -> names.indices.flatMap { i -> (i + 1 until names.size).map { j -> names[j] to names[i] } }
            }
            // Dunn's lines carry z and both p-values but no difference or interval, so the
            // confidence level and df are left null.
            val r = Dunn.test(values, labels, adjustment, pairs)
            val againstControl = if (test.compare == Comparison.VsControl) chosen.control else null
            Comparisons(PostHoc.Dunn.id, r.adjustment, Comparisons.Compared.Groups, againstControl,
                r.comparisons.size, null, null,
                r.comparisons.map {
                    ComparisonLine(Place(it.first, null), Place(it.second, null), null, null, null,
                        Statistic("z", it.z), it.pAdjusted, it.pValue)
                })
        }
        return TestOutcome.Kruskal(kruskal, dunn)
    }

    /**
     * Only the two-way ANOVA is run for two-factor data; any other test name returns null without
     * a refusal.
     */
    private fun twoWay(data: FigureData.TwoFactors): TestOutcome? {
        if (test.name != TestName.TwoWayAnova) return null
        val (values, groups, conditions) = data.flat()
        val type = when (test.ssType) {
            1 -> TwoWayAnova.SumOfSquares.TypeI
            2 -> TwoWayAnova.SumOfSquares.TypeII
            else -> TwoWayAnova.SumOfSquares.TypeIII
        }
        // The interaction flag is passed to the ANOVA and also decides which offer() key is
        // checked below.
        val anova = attempt(Refusal.Step.Test, null) {
            TwoWayAnova.test(values, groups, conditions, type, test.interaction)
        } ?: return null
        // Without the interaction term only the main effects are tested.
        val after = if (test.interaction) ComparisonsOffered.After.TwoWay
            else ComparisonsOffered.After.TwoWayMainEffects
        // When comparisons are not offered, or chosen() refuses, the ANOVA is returned without
        // them.
        if (!offer(after, ComparisonsOffered.Of.Cells)) {
            return TestOutcome.TwoWay(anova, null)
        }
        // Within a group the family is the conditions, so the control is a condition and its name
        // is not one of the groups'.
        val chosen = (if (test.compare == Comparison.WithinGroup) {
            // The control and pairs are checked against condition names, and refusals say
            // "condition".
            chosen(data.conditions.map { it.name }, "condition")
        } else {
            chosen(data.groups.map { it.name })
        }) ?: return TestOutcome.TwoWay(anova, null)
        return TestOutcome.TwoWay(anova, cells(data, values, groups, conditions, chosen.control))
    }

    /**
     * Maps the post-hoc and the scope to TwoWayComparisons. It refuses Tukey and Dunnett within a
     * level with fewer than three members, and turns the computed lines round unless they are
     * within a level against a control.
     */
    private fun cells(data: FigureData.TwoFactors, values: DoubleArray, groups: List<String>,
                      conditions: List<String>, control: String?): Comparisons? {
        // Dunn and None return null without a refusal.
        val method = when (test.postHoc) {
            PostHoc.Tukey -> TwoWayComparisons.Method.Tukey
            PostHoc.Dunnett -> TwoWayComparisons.Method.Dunnett
            PostHoc.Sidak -> TwoWayComparisons.Method.Sidak
            PostHoc.Bonferroni -> TwoWayComparisons.Method.Bonferroni
            PostHoc.Dunn, PostHoc.None -> return null
        }
        // WithinCondition compares groups inside each condition (WithinB), and WithinGroup
        // compares conditions inside each group (WithinA).
        val scope = when (test.compare) {
            Comparison.WithinCondition -> TwoWayComparisons.Scope.WithinB
            Comparison.WithinGroup -> TwoWayComparisons.Scope.WithinA
            else -> TwoWayComparisons.Scope.AllCells
        }
        val within = scope != TwoWayComparisons.Scope.AllCells
        // Tukey and Dunnett within a level need at least three groups or conditions there.
        val ofConditions = scope == TwoWayComparisons.Scope.WithinA
        // Within a group the conditions are compared, otherwise the groups, so the count is taken
        // from the matching list.
        val compared = if (ofConditions) data.conditions.size else data.groups.size
        // paired is true with three or more compared members. It then picks the PerLevel family
        // and the per-level labels below.
        val paired = compared >= 3
        // For example, two groups compared within conditions with Tukey are refused. With sidak
        // the same data run as one Single family instead.
        if (within && !paired && (method == TwoWayComparisons.Method.Tukey || method == TwoWayComparisons.Method.Dunnett)) {
            val reason = if (ofConditions) RefusalReason.NeedsThreeConditions else RefusalReason.NeedsThreeGroups
            val of = if (ofConditions) "within groups is for 3 conditions" else "within conditions is for 3 groups"
            return refuse(Refusal.Step.Comparisons, reason.id,
                "test.post_hoc ${test.postHoc.id} $of or more, the data have $compared; use sidak or bonferroni",
                null, "count" to compared)
        }
        return attempt(Refusal.Step.Comparisons, null) {
            // Within a level, the control and the family choice are passed on. Across all cells,
            // no control is given.
            val r = if (within) TwoWayComparisons.within(values, groups, conditions, scope,
                control, method, if (paired) TwoWayComparisons.Family.PerLevel else TwoWayComparisons.Family.Single,
                confidence)
                else TwoWayComparisons.cells(values, groups, conditions, null, method, confidence)
            // Tukey is Tukey–Kramer when the cells are not the same size; the label says so.
            val counts = r.cells.map { it.n }.distinct().size
            // For example, cells with n 5, 5 and 4 give two distinct sizes, so the label becomes
            // tukey_kramer.
            val label = if (method == TwoWayComparisons.Method.Tukey && counts > 1) "tukey_kramer" else method.id
            // The scope and paired together pick one of five labels for what was compared.
            val comparedAs = when (scope) {
                TwoWayComparisons.Scope.AllCells -> Comparisons.Compared.AllCells
                TwoWayComparisons.Scope.WithinA ->
                    if (paired) Comparisons.Compared.WithinEachGroup else Comparisons.Compared.WithinGroupsTogether
                TwoWayComparisons.Scope.WithinB ->
                    if (paired) Comparisons.Compared.WithinEachCondition else Comparisons.Compared.WithinConditionsTogether
            }
            // Against a control the lines are kept as computed; otherwise each is turned round.
            val lines = r.families.flatMap { it.comparisons }
                .map { if (within && control != null) line(it) else turned(line(it)) }
            Comparisons(label, null, comparedAs,
                if (within) control else null,
                r.families.first().comparisons.size, r.confidence, r.df, lines)
        }
    }

    /**
     * Each cell place is built from the a and b fields of the comparison's first and second cells.
     */
    private fun line(c: CellComparison) = ComparisonLine(Place(c.first.a, c.first.b),
        Place(c.second.a, c.second.b), c.diff, c.ciLow, c.ciHigh, Statistic("t", c.t), c.pAdjusted, c.pValue)

    /**
     * The same comparison with its two places swapped: the difference, the interval and the
     * statistic change sign.
     */
    private fun turned(line: ComparisonLine) = tidy(line.copy(
        of = line.against,
        against = line.of,
        difference = line.difference?.let { -it },
        low = line.high?.let { -it },
        high = line.low?.let { -it },
        statistic = line.statistic.copy(value = -line.statistic.value),
    ))

    /** Adds 0.0 to every number so that no -0.0 is written. */
    private fun tidy(line: ComparisonLine) = line.copy(
        difference = line.difference?.let { it + 0.0 },
        low = line.low?.let { it + 0.0 },
        high = line.high?.let { it + 0.0 },
        statistic = line.statistic.copy(value = line.statistic.value + 0.0),
    )

    /**
     * Each series is tested on its own, and a failing series adds a refusal under its name. When
     * no series succeeds the outcome is null; a test name other than Pearson or Spearman also
     * returns null.
     */
    private fun correlation(data: FigureData.Curves): TestOutcome? {
        return when (test.name) {
            TestName.Pearson -> {
                // Pearson gets the confidence level; Spearman is called without one.
                val r = data.series.mapNotNull { group ->
                    attempt(Refusal.Step.Test, group.category?.name) {
                        SeriesPearson(group.category?.name, Correlation.pearson(group.x, group.y, confidence))
                    }
                }
                if (r.isEmpty()) null else TestOutcome.Pearson(r)
            }
            TestName.Spearman -> {
                val r = data.series.mapNotNull { group ->
                    attempt(Refusal.Step.Test, group.category?.name) {
                        SeriesSpearman(group.category?.name, Correlation.spearman(group.x, group.y))
                    }
                }
                if (r.isEmpty()) null else TestOutcome.Spearman(r)
            }
            else -> null
        }
    }

    /**
     * Returns one fit for each series that succeeds. Failures become Fit refusals under the series
     * name.
     */
    private fun fits(data: FigureData.Curves): List<FitOutcome> =
        when (recipe.fit.model) {
            FitModel.None -> emptyList()
            // In a time-course view the linear fit is refused once for the whole figure, and no
            // series is fitted.
            FitModel.Linear ->
                if (recipe.style.view == XyView.TimeCourse) {
                    refuse(Refusal.Step.Fit, RefusalReason.NoFitInTimeCourse.id,
                        "fit.model linear is for style.view scatter")
                    emptyList()
                } else data.series.mapNotNull { series ->
                    attempt(Refusal.Step.Fit, series.category?.name) {
                        // throughOrigin selects a regression with no intercept; otherwise the
                        // intercept is fitted.
                        if (recipe.fit.throughOrigin) {
                            FitOutcome.OriginLine(series.category?.name,
                                LinearRegression.throughOrigin(series.x, series.y, confidence))
                        } else {
                            FitOutcome.Line(series.category?.name,
                                LinearRegression.fit(series.x, series.y, confidence))
                        }
                    }
                }

            FitModel.FourPl -> data.series.mapNotNull { series ->
                attempt(Refusal.Step.Fit, series.category?.name) {
                    // Each of top, bottom and hill_slope is fixed when present in
                    // recipe.fit.fixed; a missing key gives null.
                    val constraints = FixedCurve(
                        recipe.fit.fixed["top"],
                        recipe.fit.fixed["bottom"],
                        recipe.fit.fixed["hill_slope"],
                    )
                    // The fit uses the series' doses as x rather than its plain x values.
                    val fit = DoseResponse.fit(series.doses, series.y, confidence, constraints)
                    // Flags an EC50 outside the range of the positive doses.
                    val tested = series.doses.filter { it > 0.0 }
                    // fit.e.estimate is compared with the smallest and largest positive dose; for
                    // example, doses up to 100 and an estimate of 250 set the flag. With no
                    // positive dose, min() throws inside attempt, which records it as Failed.
                    FitOutcome.FourPl(series.category?.name, fit,
                        fit.e.estimate < tested.min() || fit.e.estimate > tested.max())
                }
            }
        }

    /**
     * Every of() call makes a new instance, so the refusal list is never shared between analyses.
     */
    companion object {
        /** Confidence level of the summaries behind the error bars. */
        const val ERROR_BAR_CONFIDENCE = 0.95

        /**
         * run() is called once per instance, right after construction.
         */
        fun of(recipe: Recipe, data: FigureData) = Analysis(recipe, data).run()
    }
}
