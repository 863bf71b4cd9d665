/*
 * Works out, from a figure's shape and the reader's answers so far, which questions to ask next,
 * which tests to offer and which notes to show. A caller builds a Maker, calls make once, then
 * reads questions, candidates and notes. make branches on the figure's kind. Each branch adds a
 * fact question, asks further questions, then adds candidates through add. Every answer carries a
 * copy of the current TestAnswers with one field changed, so picking an answer gives the next
 * state for a new Maker. The normal answer decides the tests: not No adds the parametric test, not
 * Yes adds the rank-based one, and any other value adds both.
 */
package com.bradania.bench.workbench

import com.bradania.bench.records.Adjustment
import com.bradania.bench.records.Alternative
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.FitModel
import com.bradania.bench.records.PostHoc
import com.bradania.bench.records.TTestVariant
import com.bradania.bench.records.TestName
import com.bradania.bench.records.XyView
import java.math.BigDecimal

/**
 * Turns a figure kind and the reader's choices into the questions to ask next, the tests on offer,
 * and the notes to show.
 *
 * @param shape the ready-made shape for this kind of figure.
 * @param answers every choice made so far.
 */
internal class Maker(
    private val shape: TestShape,
    private val answers: TestAnswers,
) {

    /** The questions to ask, in order. */
    val questions = mutableListOf<Question>()

    /** The tests on offer. */
    val candidates = mutableListOf<Candidate>()

    /** Notes to show alongside the questions. */
    val notes = mutableListOf<Message>()

    /**
     * Only a Paired figure counts as paired; every other kind is treated as unpaired when
     * defaulting samePaired.
     */
    private val isPairedFigure = shape.kind == FigureKind.Paired

    /** Whether the values come from the same subjects; by default, whether the figure is paired. */
    private val samePaired = answers.sameSubjects ?: isPairedFigure

    /**
     * The kind the tests are offered for: the other pairing's kind when the reader's answer about
     * the subjects differs from the figure's, otherwise the figure's own.
     */
    private val kind: FigureKind =
        if (shape.kind in UNPAIRED + FigureKind.Paired && samePaired != isPairedFigure) {
            // Only column scatter, box-violin and paired figures can switch pairing. For example,
            // a column scatter with sameSubjects = true takes otherPairing's kind. If no other
            // pairing is known, it keeps its own kind.
            shape.otherPairing?.value ?: shape.kind
        } else {
            shape.kind
        }

    /** The cases being compared: for a paired figure, its conditions. */
    private val cases: List<GroupName> = if (isPairedFigure) shape.conditions else shape.groups
    /**
     * The shape's counts, as given; tooFew and tooFewInAll measure every refusal against them.
     */
    private val counts: List<Int> = shape.counts
    /**
     * An empty count list gives 0, so any test that needs at least one value is refused.
     */
    private val smallest = counts.minOrNull() ?: 0

    /** The direction's id, or null for the usual two-sided test. */
    private val direction: String? =
        answers.direction.takeUnless { it == Alternative.TwoSided }?.id

    /** Same, as a dotted suffix for a test identifier. */
    private val sided = direction?.let { ".$it" }.orEmpty()

    /**
     * The plain names that a stored control or pair must match to be kept.
     */
    private val casesNamed: List<String> = cases.map { it.name }

    /** The case the others are measured against: the reader's, if it is one of ours, or the first. */
    private val control: String? =
        answers.control
            ?.let(DelimitedText::name)
            ?.takeIf { it in casesNamed }
            ?: casesNamed.firstOrNull()

    /** The comparisons the reader asked for, kept only if both cases are ours and they differ. */
    private val pairs: List<Pair<String, String>> =
        answers.pairs
            .map { (a, b) -> DelimitedText.name(a) to DelimitedText.name(b) }
            .filter { (a, b) -> a in casesNamed && b in casesNamed && a != b }

    /**
     * The lists are only ever appended to, so a second call would add every question, candidate
     * and note again.
     */
    fun make() {
        // Dispatches on the figure's own kind, not the possibly switched kind, so the branch
        // follows the drawing while candidates are tagged with the switched kind.
        when (shape.kind) {
            FigureKind.ColumnScatter, FigureKind.BoxViolin, FigureKind.Paired -> groups()
            FigureKind.Grouped -> twoFactors()
            FigureKind.Xy -> relation()
            FigureKind.DoseResponse -> {
                // A dose-response figure gets a note and a single four-parameter fit, with no test
                // and no questions.
                notes += message("choice.dose_response_is_a_fit")
                add(
                    "four_pl",
                    null,
                    mapOf("model" to FitModel.FourPl.id),
                    message("fit.four_pl"),
                    listOf(message("assumes.sigmoid")),
                    showsConfidence = true,
                )
            }
            FigureKind.Survival -> survival()
            FigureKind.Panels -> {
                // Panels get only a note; no question or candidate is added.
                notes += message("choice.panels_have_no_test")
            }
        }
    }

    /**
     * Ask one question, marking the reader's choice among the options.
     *
     * @param id the question.
     * @param options every choice offered, in order.
     * @param chosen the choice to mark as chosen.
     * @param detail true when the question only refines a test already chosen.
     * @param why notes shown with the question.
     */
    private fun <T> ask(
        id: String,
        options: List<T>,
        chosen: T,
        detail: Boolean = false,
        why: List<Message> = emptyList(),
        refusal: (T) -> Message? = { null },
        name: (T) -> String,
        give: (T) -> TestAnswers,
    ) {
        // Each option becomes an answer. It is marked chosen by equality with chosen, and it
        // carries the TestAnswers that picking it would produce, built by give.
        val choices = options.map { option ->
            Answer(
                name(option),
                emptyList(),
                option == chosen,
                refusal(option),
                give(option),
            )
        }
        // Questions appear in the order the branches call ask, so the order of calls below is the
        // order shown.
        questions += Question(id, choices, why, detail)
    }

    /** Ask which group or condition, naming each case by its own label. */
    private fun askWhich(id: String, groups: List<GroupName>, chosen: String) {
        // Whatever the question id, picking a case writes its name into answers.control. Both the
        // one-factor and two-factor branches use this for their control.
        val choices = groups.map { group ->
            Answer(
                group.name,
                listOf(group.label),
                group.name == chosen,
                null,
                answers.copy(control = group.name),
            )
        }
        // No notes or detail flag are passed, so this question takes Question's own defaults.
        questions += Question(id, choices)
    }

    /** Ask which cases to set against each other: every pair of them, several at a time. */
    private fun askPairs(cases: List<GroupName>) {
        // A pair matches whichever way round it was written.
        fun same(p: Pair<String, String>, x: GroupName, y: GroupName): Boolean =
            setOf(p.first, p.second) == setOf(x.name, y.name)

        // Every unordered pair in case order, each once. For four cases that is six pairs: 0-1,
        // 0-2, 0-3, 1-2, 1-3 and 2-3.
        val every = cases.indices.flatMap { a -> (a + 1 until cases.size).map { b -> cases[a] to cases[b] } }
        // Answers toggle a pair. Picking a chosen pair removes it in either written order; picking
        // an unchosen pair appends it in case order.
        val choices = every.map { (a, b) ->
            val chosen = pairs.any { same(it, a, b) }
            // The answer carries both case labels, in pair order, beside the joined names.
            Answer(
                "${a.name} / ${b.name}",
                listOf(a.label, b.label),
                chosen,
                null,
                answers.copy(
                    pairs = if (chosen) pairs.filterNot { same(it, a, b) } else pairs + (a.name to b.name),
                ),
            )
        }
        // Several pairs may be picked at once.
        questions += Question(
            "pairs", choices,
            if (pairs.isEmpty()) listOf(message("choice.pick_a_pair")) else emptyList(),
            isMany = true,
        )
    }

    /** Ask the confidence level, offering the usual ones and the current one. */
    private fun askConfidence(): Boolean {
        // The current level is added so an unusual one still appears, and distinct drops it when
        // it is already usual. For example, 0.975 gives 0.90, 0.95, 0.975, 0.99.
        val levels = (listOf(0.90, 0.95, 0.99) + answers.confidence).distinct().sorted()
        // Each level's answer sets confidence to that level; the current one is marked by exact
        // equality.
        val choices = levels.map { level ->
            Answer(
                percent(level),
                emptyList(),
                level == answers.confidence,
                null,
                answers.copy(confidence = level),
            )
        }
        // Returns the list's add result; no caller uses it.
        return questions.add(Question("confidence", choices, isDetail = true))
    }

    /** A level as a percent, without trailing zeros (90, 97.5). */
    private fun percent(level: Double): String = BigDecimal(level.toString())
        .movePointRight(2)
        .stripTrailingZeros()
        .toPlainString()

    /** Ask the direction of the test, labelled with the first two cases. */
    private fun askDirection(): Boolean {
        // Every alternative is offered. Each one carries up to the first two case labels so it can
        // be read in the reader's terms.
        val choices = Alternative.entries.map { alternative ->
            Answer(
                alternative.id,
                cases.take(2).map { it.label },
                alternative == answers.direction,
                null,
                answers.copy(direction = alternative),
            )
        }
        // Marked as detail, since the direction only refines a test.
        return questions.add(Question("direction", choices, isDetail = true))
    }

    /** Ask whether the values are normal, given how many values a group has. */
    private fun askNormal(of: Int) {
        // The note depends on the count given. With fewer than FEW values, for example 12, it says
        // normality cannot be seen; otherwise it asks the reader to look at the points.
        ask("normal", Normality.entries, answers.normal,
            why = listOf(
                message(
                    if (of < FEW) "choice.normal_not_seen_in_few" else "choice.normal_look_at_the_points",
                    "n" to of,
                ),
            ),
            name = { it.id },
            give = { answers.copy(normal = it) })
    }

    /** A refusal for a test that needs more values than a group has. */
    private fun tooFew(of: Int, at: Int): Message? =
        if (of >= at) null else message("refusal.too_few_values", "n" to of, "needed" to at)

    /** A refusal for a test that needs more values than all groups have together. */
    private fun tooFewInAll(at: Int): Message? {
        // Sums every count, so one large group can make up for small ones.
        val total = counts.sum()
        return if (total >= at) null else message("refusal.too_few_values_in_all", "n" to total, "needed" to at)
    }

    /**
     * Offer a test.
     *
     * @param test an instrument identifier (and its options), when it is a test.
     * @param fit an instrument identifier (and its options), when it draws a line instead.
     */
    private fun add(
        id: String,
        test: Map<String, Any?>?,
        fit: Map<String, Any>?,
        basis: Message,
        assumes: List<Message>,
        refusal: Message? = null,
        then: Message? = null,
        compared: Message? = null,
        side: Message? = null,
        // Whether the test honors a confidence level.
        showsConfidence: Boolean = false,
    ) {
        // Options whose value is null are dropped, so an absent direction, control or post-hoc
        // never appears. After the filter no value is null.
        val explicit = test?.filterValues { it != null }?.mapValues { it.value!! }
        // A level other than 95% is written right after the keys that name the test.
        val run = if (answers.confidence != 0.95 && showsConfidence) {
            (explicit ?: mapOf("name" to TestName.None.id)).let { b ->
                val (identity, after) = b.entries.partition { it.key in BEFORE_CONFIDENCE }
                (identity.map { it.key to it.value } + ("confidence" to answers.confidence) +
                    after.map { it.key to it.value }).toMap()
            }
        } else explicit
        // Candidates carry the switched kind, not shape.kind.
        candidates += Candidate(id, kind, run, fit, basis, then, compared, side, assumes, refusal)
    }

    /** What the chosen direction reads, in the first two cases' labels. */
    private fun getSide(): Message? = direction?.let {
        // Reads cases 0 and 1. The callers reach it only after groups has returned on fewer than
        // two cases, and paired on more than two.
        message("side.$it", "first" to cases[0].label, "second" to cases[1].label)
    }

    /**
     * One-factor path: state the cases, ask about pairing, then hand off to the paired or unpaired
     * tests.
     */
    private fun groups() {
        // The same word picks both the question id and the fact message.
        val name = if (isPairedFigure) "conditions" else "groups"
        // A question with no answers, used only to show the fact.
        questions += Question(
            name,
            emptyList(),
            fact = message(
                "fact.$name",
                "count" to cases.size,
                "names" to cases.map { it.label },
                "counts" to counts,
            ),
        )
        // With fewer than two cases there is nothing to compare, so only the fact and a note are
        // given.
        if (cases.size < 2) {
            notes += message("choice.one_group")
            return
        }
        // The option that contradicts the figure's own pairing carries otherPairing's refusal, if
        // any; the matching option is never refused.
        ask(
            "same_subjects", listOf(false, true), samePaired,
            refusal = { offered -> if (offered == isPairedFigure) null else shape.otherPairing?.refusal },
            name = { if (it) "yes" else "no" }, give = { answers.copy(sameSubjects = it) },
        )
        // If the reader switched pairing but the other arrangement is unknown or not offered, a
        // note replaces every test.
        if (samePaired != isPairedFigure && shape.otherPairing?.isOffered != true) {
            // The other arrangement is not on offer: say why instead of offering tests.
            notes += shape.otherPairing?.refusal ?: message("choice.kind_not_known_yet")
            return
        }
        // Uses the answered pairing, not the figure's, so tests follow what the reader said about
        // the subjects.
        if (samePaired) paired() else unpaired()
    }

    private fun paired() {
        // Paired tests here take exactly two conditions; more gets a note and no tests.
        if (cases.size > 2) {
            notes += message("choice.more_than_two_conditions", "count" to cases.size)
            return
        }
        // The number of complete pairs is used when the shape knows it, otherwise the smallest
        // count.
        val of = shape.completePairs ?: smallest
        askNormal(of)
        askDirection()
        // Paired t needs at least two pairs and asks for confidence; Wilcoxon below needs one
        // pair. An unanswered normality offers both.
        if (answers.normal != Normality.No) {
            askConfidence()
            add(
                id = "paired_t_test$sided",
                test = mapOf(
                    "name" to TestName.PairedTTest.id,
                    "alternative" to direction,
                ),
                fit = null,
                basis = message("test.paired_t_test"),
                assumes = listOf(message("assumes.normal_differences")),
                refusal = tooFew(of, 2),
                side = getSide(),
                showsConfidence = true,
            )
        }
        // The rank-based test is added unless the values were judged normal.
        if (answers.normal != Normality.Yes) {
            add(
                id = "wilcoxon_signed_rank$sided",
                test = mapOf(
                    "name" to TestName.WilcoxonSignedRank.id,
                    "alternative" to direction,
                ),
                fit = null,
                basis = message("test.wilcoxon_signed_rank"),
                assumes = listOf(message("assumes.symmetric_differences")),
                refusal = tooFew(of, 1),
                side = getSide(),
            )
        }
    }

    private fun unpaired() {
        // Normality is judged on the smallest group, since that is where it is hardest to see.
        askNormal(smallest)
        if (cases.size == 2) two() else several()
    }

    /** Ask whether the groups spread equally, defaulting to [equal] when not yet answered. */
    private fun askSpread(equal: Boolean) {
        // An answered spread wins over the caller's default: two passes false, several passes
        // true.
        val chosen = answers.equalSpread ?: equal
        ask(
            "equal_spread", listOf(true, false), chosen, detail = true,
            name = { if (it) "yes" else "no" },
            give = { answers.copy(equalSpread = it) },
        )
    }

    /**
     * Two unpaired groups: Welch or Student t, and Mann-Whitney.
     */
    private fun two() {
        askDirection()
        if (answers.normal != Normality.No) {
            // Asked only when a t-test may be offered.
            askSpread(equal = false)
            askConfidence()
            // An unanswered spread gives Welch, matching the default of unequal spread passed to
            // askSpread.
            val variant = if (answers.equalSpread == true) TTestVariant.Student else TTestVariant.Welch
            add(
                id = "t_test.${variant.id}$sided",
                test = mapOf(
                    "name" to TestName.TTest.id,
                    "variant" to variant.id,
                    "alternative" to direction,
                ),
                fit = null,
                basis = message("test.t_test.${variant.id}"),
                assumes = listOf(
                    message(if (variant == TTestVariant.Student) "assumes.normal_equal_spread" else "assumes.normal"),
                ),
                // Student pools the spread, so one value per group is enough if there are three in all.
                refusal = if (variant == TTestVariant.Student) {
                    // For example, counts 1 and 2 pass, but 1 and 1 are refused because the total
                    // is 2.
                    tooFew(smallest, 1) ?: tooFewInAll(3)
                } else {
                    // Welch estimates each group's spread on its own, so every group needs two
                    // values.
                    tooFew(smallest, 2)
                },
                side = getSide(),
                showsConfidence = true,
            )
        }
        if (answers.normal != Normality.Yes) {
            // Mann-Whitney needs only one value per group.
            add(
                id = "mann_whitney$sided",
                test = mapOf("name" to TestName.MannWhitney.id, "alternative" to direction),
                fit = null,
                basis = message("test.mann_whitney"),
                assumes = listOf(message("assumes.order_only")),
                refusal = tooFew(smallest, 1),
                side = getSide(),
            )
        }
    }

    /** The label of the case with this name, if there is one. */
    private fun label(name: String?, of: List<GroupName> = cases): String? =
        of.firstOrNull { it.name == name }?.label

    /**
     * Three or more unpaired groups: one-way ANOVA (classic or Welch) and Kruskal-Wallis, with
     * optional follow-up comparisons.
     */
    private fun several() {
        ask("compare", GroupsCompared.entries, answers.compare, name = { it.id },
            give = { answers.copy(compare = it) })
        // control is not null here, since groups returned earlier when there were fewer than two
        // cases.
        if (answers.compare == GroupsCompared.VsControl) askWhich("control", cases, control!!)
        if (answers.compare == GroupsCompared.Pairs) askPairs(cases)
        val compares = answers.compare != GroupsCompared.Overall
        // Unlike two, an unanswered spread counts as equal here.
        val spread = answers.equalSpread ?: true
        // The follow-up methods that fit the chosen comparison, first one as default; an overall
        // comparison has none.
        val offered = when (answers.compare) {
            GroupsCompared.AllPairs -> listOf(PostHoc.Tukey, PostHoc.Sidak, PostHoc.Bonferroni)
            GroupsCompared.VsControl -> listOf(PostHoc.Dunnett, PostHoc.Sidak, PostHoc.Bonferroni)
            GroupsCompared.Pairs -> listOf(PostHoc.Sidak, PostHoc.Bonferroni)
            GroupsCompared.Overall -> emptyList()
        }
        // The reader's method is kept only if it fits the current comparison; otherwise the first
        // is used, or null for an overall comparison.
        val means = answers.means?.takeIf { it in offered } ?: offered.firstOrNull()
        // The method and confidence questions appear only for classic ANOVA, since Welch ANOVA
        // gets no follow-up here.
        if (answers.normal != Normality.No) {
            askSpread(true)
            if (means != null && spread) {
                ask("means", offered, means, detail = true, name = { it.id }, give = { answers.copy(means = it) })
            }
            if (compares && spread) askConfidence()
        }
        // The rank adjustment is asked only when Kruskal-Wallis may be offered and there is
        // something to compare.
        if (answers.normal != Normality.Yes && compares) {
            ask("ranks", listOf(Adjustment.Bonferroni, Adjustment.Holm, Adjustment.Sidak, Adjustment.None),
                answers.ranks,
                detail = true, name = { adjustment -> adjustment.id }, give = { answers.copy(ranks = it) })
        }
        // Nothing to compare until a pair is picked.
        if (answers.compare == GroupsCompared.Pairs && pairs.isEmpty()) return
        // May be null, in which case comparing gives no options.
        val recipe = answers.compare.recipe

        // The post-hoc options for a test, when there is a comparison to make.
        fun comparing(postHoc: PostHoc?): Map<String, Any?> {
            // An empty map leaves the test as a plain overall test.
            if (recipe == null || postHoc == null) return emptyMap()
            // Null entries are removed later in add. The adjustment is sent only for Dunn, the
            // control only when comparing with a control, and the pairs only when specific pairs
            // were picked.
            return mapOf(
                "post_hoc" to postHoc.id,
                "adjust" to answers.ranks.id.takeIf { postHoc == PostHoc.Dunn },
                "compare" to recipe.id,
                "control" to control.takeIf { answers.compare == GroupsCompared.VsControl },
                "pairs" to pairs.map { listOf(it.first, it.second) }.takeIf { answers.compare == GroupsCompared.Pairs },
            )
        }

        // Counts the comparisons. All pairs of 4 groups gives 4 × 3 / 2 = 6, and against a control
        // gives 3. Picked pairs gives the number picked; an overall comparison also lands here,
        // but its message is null.
        val made = when (answers.compare) {
            GroupsCompared.AllPairs -> cases.size * (cases.size - 1) / 2
            GroupsCompared.VsControl -> cases.size - 1
            else -> pairs.size
        }
        // No comparison message for an overall test.
        val compared = if (!compares) {
            null
        } else {
            message(
                "compared.${answers.compare.id}",
                "control" to label(control).takeIf { answers.compare == GroupsCompared.VsControl },
                "count" to made,
            )
        }
        if (answers.normal != Normality.No) {
            if (spread) {
                // The id joins the method and comparison ids with dots, for example one_way_anova
                // followed by both. An overall test has neither and stays one_way_anova.
                add(
                    id = listOfNotNull("one_way_anova", means?.id, answers.compare.id.takeIf { compares })
                        .joinToString("."),
                    test = mapOf("name" to TestName.OneWayAnova.id) + comparing(means),
                    fit = null,
                    basis = message("test.one_way_anova"),
                    assumes = listOf(message("assumes.normal_equal_spread")),
                    refusal = tooFew(smallest, 1)
                        ?: tooFewInAll(cases.size + if (means == PostHoc.Tukey) 2 else 1),
                    then = means?.let { message("then.${it.id}") },
                    compared = compared,
                    showsConfidence = means != null,
                )
            } else {
                // Welch ANOVA runs without follow-ups, so a wanted comparison is only noted.
                if (compares) notes += message("choice.comparisons_after_welch")
                add(
                    id = "one_way_anova.welch",
                    test = mapOf("name" to TestName.OneWayAnova.id, "welch" to true),
                    fit = null,
                    basis = message("test.one_way_anova.welch"),
                    assumes = listOf(message("assumes.normal")),
                    refusal = tooFew(smallest, 2),
                )
            }
        }
        // Kruskal-Wallis takes Dunn as its follow-up, with the rank adjustment in both the id and
        // the options.
        if (answers.normal != Normality.Yes) {
            add(
                id = listOfNotNull(
                    "kruskal_wallis",
                    if (compares) "dunn.${answers.compare.id}.${answers.ranks.id}" else null,
                ).joinToString("."),
                test = mapOf("name" to TestName.KruskalWallis.id) + comparing(PostHoc.Dunn),
                fit = null,
                basis = message("test.kruskal_wallis"),
                assumes = listOf(message("assumes.order_only")),
                refusal = tooFew(smallest, 1),
                then = if (compares) message("then.dunn", "correction" to answers.ranks.id) else null,
                compared = compared,
            )
        }
    }

    /**
     * Two-factor path: a single two-way ANOVA candidate, shaped by what is compared within what,
     * interaction, sum-of-squares type and control.
     */
    private fun twoFactors() {
        questions += Question(
            "groups", emptyList(),
            fact = message(
                "fact.two_factors",
                "count" to shape.groups.size,
                "names" to shape.groups.map { it.label },
                "conditions" to shape.conditions.map { it.label },
                "counts" to counts,
            ),
        )
        notes += message("choice.two_factors_independent")
        // Both factors need two levels, or there is no second factor to analyse.
        if (shape.groups.size < 2 || shape.conditions.size < 2) {
            notes += message("choice.one_factor_only")
            return
        }
        ask("within", CellsCompared.entries, answers.within, name = { it.id },
            give = { answers.copy(within = it) })
        // Only comparisons inside one factor's levels count here; any other answer compares
        // nothing or all cells.
        val comparing = answers.within == CellsCompared.GroupsWithinConditions ||
            answers.within == CellsCompared.ConditionsWithinGroups
        val ofConditions = answers.within == CellsCompared.ConditionsWithinGroups
        // The factor whose levels are compared, and the factor they are compared within.
        val over = if (ofConditions) shape.conditions else shape.groups
        val within = if (ofConditions) shape.groups else shape.conditions
        // The stored control is kept only if it names a level of the compared factor; otherwise
        // the first level is used. over is not empty here, since both factors have at least two
        // levels.
        val control = answers.control
            ?.let(DelimitedText::name)
            ?.takeIf { c -> over.any { it.name == c } }
            ?: over.first().name
        // Null unless comparing within a factor against a control.
        val against = control.takeIf { comparing && answers.againstControl }
        if (comparing) {
            // With exactly two levels, the question appears only while against-control is on, so
            // the reader can switch it off.
            if (over.size > 2 || answers.againstControl) {
                ask("against", listOf(false, true), answers.againstControl,
                    name = { if (it) "control" else "all" }, give = { answers.copy(againstControl = it) })
            }
            if (against != null) askWhich("control", over, control)
        }
        // Follow-up comparisons need the interaction term; without it, only a note follows.
        val compares = answers.within != CellsCompared.Overall && answers.interaction
        ask("interaction", listOf(true, false), answers.interaction, detail = true, name = { if (it) "yes" else "no" },
            give = { answers.copy(interaction = it) })
        if (answers.within != CellsCompared.Overall && !answers.interaction) {
            notes += message("choice.comparisons_without_interaction")
        }
        // Comparing within a factor that has fewer than three levels refuses Tukey and Dunnett.
        val refused = if (comparing && over.size < 3) {
            message(
                if (ofConditions) "refusal.needs_three_conditions" else "refusal.needs_three_groups",
                "count" to over.size,
            )
        } else {
            null
        }

        // Tukey and Dunnett need at least three levels to compare.
        fun refusal(method: PostHoc): Message? =
            refused.takeIf { method == PostHoc.Tukey || method == PostHoc.Dunnett }

        val offered = if (!comparing) {
            listOf(PostHoc.Tukey, PostHoc.Sidak, PostHoc.Bonferroni)
        } else if (against != null) {
            listOf(PostHoc.Dunnett, PostHoc.Sidak, PostHoc.Bonferroni)
        } else {
            listOf(PostHoc.Tukey, PostHoc.Sidak, PostHoc.Bonferroni)
        }
        // Sidak and Bonferroni are never refused here, so first always finds a method.
        val means = answers.means?.takeIf { it in offered && refusal(it) == null }
            ?: offered.first { refusal(it) == null }
        // Null unless comparisons are made, which leaves out the method question, the follow-up
        // options and the confidence level.
        val method = means.takeIf { compares }
        if (method != null) {
            ask("means", offered, method, detail = true, refusal = ::refusal,
                name = { it.id }, give = { answers.copy(means = it) })
        }
        // Type 3 is listed but left out of the id and options when chosen.
        ask("sum_of_squares", listOf(1, 2, 3), answers.sumOfSquares, detail = true, name = { it.toString() },
            give = { answers.copy(sumOfSquares = it) })
        if (compares) askConfidence()
        notes += message("choice.no_rank_test_for_two_factors")
        // For example, three levels in over make three pairs.
        val pairsMade = over.size * (over.size - 1) / 2
        val cells = shape.groups.size * shape.conditions.size
        // With no comparison within a factor, every pair of cells counts: 2 × 3 = 6 cells gives
        // 15. Otherwise it is the number of levels in within times the comparisons per level; with
        // 3 groups over 2 conditions and all pairs, that is 2 × 3 = 6.
        val made = if (!comparing) cells * (cells - 1) / 2
            else within.size * if (against != null) over.size - 1 else pairsMade
        // With interaction, the smallest count below 1 is reported as an empty cell. The total
        // must also exceed the cell count by two for Tukey, else by one. Main effects alone need
        // only as many values as both factors' levels together.
        val needed = if (answers.interaction) {
            tooFew(smallest, 1)?.let { message("refusal.empty_cell") }
                ?: tooFewInAll(cells + if (method == PostHoc.Tukey) 2 else 1)
        } else {
            tooFewInAll(shape.groups.size + shape.conditions.size)
        }
        // Type III is the default and is left out of the identifier and the options.
        val type = answers.sumOfSquares.takeIf { it != 3 }
        // The id adds main_effects, the method, the comparison, vs_control and a non-default type,
        // each only when it applies, joined with dots.
        add(
            id = listOfNotNull(
                "two_way_anova",
                "main_effects".takeIf { !answers.interaction },
                method?.id,
                answers.within.id.takeIf { method != null },
                "vs_control".takeIf { method != null && against != null },
                type?.let { "type_$it" },
            ).joinToString("."),
            test = mapOf(
                "name" to TestName.TwoWayAnova.id,
                "post_hoc" to method?.id,
                "compare" to answers.within.recipe?.id.takeIf { method != null },
                "control" to against.takeIf { method != null },
                "ss_type" to type,
                "interaction" to false.takeIf { !answers.interaction },
            ),
            fit = null,
            basis = message(
                if (answers.interaction) "test.two_way_anova" else "test.two_way_anova.main_effects",
                "type" to answers.sumOfSquares,
            ),
            assumes = listOf(message("assumes.normal_equal_spread")),
            refusal = needed,
            then = method?.let { message("then.${it.id}") },
            compared = method?.let {
                // The comparison message adds .vs_control when a control is used, and names the
                // control by its label among the compared levels.
                message(
                    "compared.${answers.within.id}${if (against != null) ".vs_control" else ""}",
                    "control" to label(against, over),
                    "count" to made,
                )
            },
            showsConfidence = method != null,
        )
    }

    /**
     * X-Y figures: a correlation (Pearson or Spearman), a straight-line fit, or both.
     */
    private fun relation() {
        // With no groups, one curve is still reported.
        val curves = shape.groups.size.coerceAtLeast(1)
        questions += Question(
            "groups", emptyList(),
            fact = message(
                "fact.curves",
                "count" to curves,
                "names" to shape.groups.map { it.label },
                "counts" to counts,
            ),
        )
        // A time course is forced to a correlation. The other relations and the extra line are
        // refused with the same note.
        val timeCourse = shape.view == XyView.TimeCourse
        // A time course offers no line, only the correlation.
        val noLine = if (timeCourse) message("choice.no_line_in_time_course") else null
        if (timeCourse) notes += message("choice.time_course_compares_nothing")
        val chosen = if (timeCourse) Relation.Together else answers.relation
        ask("relation", Relation.entries, chosen,
            refusal = { if (it == Relation.Together) null else noLine }, name = { it.id },
            give = { answers.copy(relation = it) })
        // Normality matters only for the correlation tests, so a line alone skips it.
        if (chosen != Relation.Line) {
            askNormal(smallest)
        }
        // A stored request for a line is overridden in a time course.
        val lineToo = answers.lineToo && !timeCourse
        if (chosen != Relation.Line) {
            ask("line_too", listOf(false, true), lineToo, detail = true,
                refusal = { if (it) noLine else null },
                name = { if (it) "yes" else "no" }, give = { answers.copy(lineToo = it) })
        }
        // The origin question appears only when a line will be fitted.
        val hasLine = chosen != Relation.Together || lineToo
        if (hasLine) {
            ask("through_origin", listOf(false, true), answers.throughOrigin, detail = true,
                name = { if (it) "yes" else "no" }, give = { answers.copy(throughOrigin = it) })
        }
        // Confidence is asked in every case, since each candidate here can show it.
        askConfidence()
        // The line's options; through_origin is written only when true.
        val line = buildMap<String, Any> {
            put("model", FitModel.Linear.id)
            if (answers.throughOrigin) put("through_origin", true)
        }
        // The line drawn along with a correlation, if the reader asked for one.
        val drawn = line.takeIf { lineToo }
        // The same suffix picks both the regression id and its message.
        val origin = if (answers.throughOrigin) ".through_origin" else ""
        val with = if (lineToo) ".with_line$origin" else ""
        val also = if (lineToo) message("then.line$origin") else null
        // Pearson and Spearman both need three values per curve.
        if (chosen != Relation.Line && answers.normal != Normality.No) {
            add(
                id = "pearson$with",
                test = mapOf("name" to TestName.Pearson.id),
                fit = drawn,
                basis = message("test.pearson"),
                assumes = listOf(message("assumes.normal_straight")),
                refusal = tooFew(smallest, 3),
                then = also,
                showsConfidence = true,
            )
        }
        if (chosen != Relation.Line && answers.normal != Normality.Yes) {
            // Spearman shows a confidence level only when a line is drawn with it.
            add(
                id = "spearman$with",
                test = mapOf("name" to TestName.Spearman.id),
                fit = drawn,
                basis = message("test.spearman"),
                assumes = listOf(message("assumes.order_only_rising")),
                refusal = tooFew(smallest, 3),
                then = also,
                showsConfidence = lineToo,
            )
        }
        // Offered for line and for both; a line through the origin needs two values per curve, one
        // with an intercept needs three.
        if (chosen != Relation.Together) {
            add(
                id = "linear_regression$origin",
                test = null,
                fit = line,
                basis = message("fit.linear$origin"),
                assumes = listOf(message("assumes.straight_line")),
                // A line through the origin has no intercept to estimate.
                refusal = tooFew(smallest, if (answers.throughOrigin) 2 else 3),
                showsConfidence = true,
            )
        }
    }

    /**
     * Survival: one log-rank test across all groups.
     */
    private fun survival() {
        questions += Question(
            "groups", emptyList(),
            fact = message(
                "fact.groups",
                "count" to shape.groups.size.coerceAtLeast(1),
                "names" to shape.groups.map { it.label },
                "counts" to counts,
            ),
        )
        // Confidence is asked before the group check, so a single group still gets the question.
        askConfidence()
        if (shape.groups.size < 2) {
            notes += message("choice.one_group")
            return
        }
        // With more than two groups, log-rank gives one overall answer, which a note points out.
        if (shape.groups.size > 2) {
            notes += message("choice.log_rank_is_overall", "count" to shape.groups.size)
        }
        add(
            id = "log_rank",
            test = mapOf("name" to TestName.LogRank.id),
            fit = null,
            basis = message("test.log_rank"),
            assumes = listOf(message("assumes.same_censoring")),
            refusal = tooFew(smallest, 1),
            showsConfidence = true,
        )
    }

    /**
     * Fixed lists and thresholds shared by every Maker.
     */
    private companion object {
        /**
         * The unpaired kinds that, with Paired, can switch pairing.
         */
        val UNPAIRED = listOf(FigureKind.ColumnScatter, FigureKind.BoxViolin)

        /** Below this many values, normality cannot be judged by eye. */
        const val FEW = 20

        /** The keys written before the confidence level. */
        val BEFORE_CONFIDENCE = setOf("name", "variant", "welch", "alternative")
    }
}
