/*
 * Defines every workbench setting as a `Setting` value, mostly through the private builders
 * `flag`, `choice`, `number` and `text`, which fill in the id, form, reader and the refuse, idle,
 * choices, check, automatic, yaml and path hooks. Each hook gets a `SettingContext` (figure kind,
 * recipe, journal, data facts, languages) and returns either a `Message` giving a reason or null
 * for no objection. Refusal helpers such as `notFor`, `only` and `notPanels`, and the kind sets at
 * the end, are shared between settings so that related settings accept the same kinds. `all`
 * gathers every setting in display order, including the five settings of each axis, and `of` looks
 * one up by recipe path or id. `refusedByFormat` works out from the kind alone, plus whether
 * subjects exist, which settings cannot apply at all.
 */
package com.bradania.bench.workbench

import com.bradania.bench.plot.preset.JournalPresets
import com.bradania.bench.records.AxisScale
import com.bradania.bench.records.Band
import com.bradania.bench.records.BoxShape
import com.bradania.bench.records.Center
import com.bradania.bench.records.Choice
import com.bradania.bench.records.ColorBy
import com.bradania.bench.records.ExportFormat
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.FigureWidth
import com.bradania.bench.records.FitModel
import com.bradania.bench.records.HalfMaximum
import com.bradania.bench.records.NUnit
import com.bradania.bench.records.Palette
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeAxis
import com.bradania.bench.records.ScriptLanguage
import com.bradania.bench.records.Spread
import com.bradania.bench.records.TestMark
import com.bradania.bench.records.TestName
import com.bradania.bench.records.Whiskers
import com.bradania.bench.records.XyView
import kotlin.math.ceil

/**
 * Every setting the workbench puts in front of you, as values.
 *
 * Each setting decides for itself whether it applies to the figure at hand
 * (refuse), whether it has no effect right now (idle), which values it offers
 * and which values it accepts.
 */
object Settings {

    /**
     * Builds the shared "not for this kind" reason, carrying the kind's id; the other refusal
     * helpers and many settings fall back on it.
     */
    private fun notFor(context: SettingContext): Message? =
        message("setting.not_for_kind", "kind" to context.kind.id)

    /**
     * Returns null when the kind is one of those listed and the generic reason otherwise; e.g.
     * `only(ctx, FigureKind.Survival)` on an Xy figure gives the not_for_kind message.
     */
    private fun only(context: SettingContext, vararg kinds: FigureKind): Message? =
        if (context.kind in kinds) null else notFor(context)

    /**
     * Refuses panel figures only and lets every other kind through; many settings use it as their
     * default refusal.
     */
    private fun notPanels(context: SettingContext): Message? =
        if (context.kind == FigureKind.Panels) notFor(context) else null

    /** A switch. `on`/`off` are how the value is rendered, and [cannotBeOff]
     *  says why it may not be turned off. */
    private fun flag(
        id: String,
        read: (Recipe) -> Boolean,
        on: Any = true,
        off: Any = false,
        idle: (SettingContext) -> Message? = { null },
        cannotBeOff: (SettingContext) -> Message? = { null },
        refuse: (SettingContext) -> Message?,
    ): Setting<Boolean> =
        Setting(
            id,
            Setting.Form.Flag,
            read,
            refuse = refuse,
            idle = idle,
            choices = { ctx -> listOf(Offer(true), Offer(false, cannotBeOff(ctx))) },
            yaml = { value -> if (value) on else off },
        )

    /** A fixed set of choices; [cannot] says why one of them may not be taken. */
    private fun <T> choice(
        id: String,
        all: List<T>,
        read: (Recipe) -> T,
        idle: (SettingContext) -> Message? = { null },
        cannot: (SettingContext, T) -> Message? = { _, _ -> null },
        refuse: (SettingContext) -> Message?,
    ): Setting<T> where T : Any, T : Choice =
        Setting(
            id,
            Setting.Form.Choice,
            read,
            refuse = refuse,
            idle = idle,
            choices = { ctx -> all.map { Offer(it, cannot(ctx, it)) } },
        )

    /**
     * A number. It must be finite and lie within [least] and [most] where
     * they are given; with [open] the bounds themselves are excluded.
     */
    private fun number(
        id: String,
        read: (Recipe) -> Double?,
        least: Double? = null,
        most: Double? = null,
        open: Boolean = false,
        idle: (SettingContext) -> Message? = { null },
        automatic: (SettingContext) -> Double? = { null },
        check: (SettingContext, Double) -> Message? = { _, _ -> null },
        refuse: (SettingContext) -> Message?,
    ): Setting<Double> =
        Setting(
            id,
            Setting.Form.Number,
            read,
            refuse = refuse,
            idle = idle,
            automatic = automatic,
            check = { ctx, value ->
                if (
                    value.isFinite() &&
                    (least == null || (value >= least && !(open && value == least))) &&
                    (most == null || (value <= most && !(open && value == most)))
                ) {
                    // The caller's own check runs only once the value is finite and inside the
                    // bounds, and its answer is returned unchanged.
                    check(ctx, value)
                } else {
                    // The key is "typed.out_of_range" only when both bounds exist; with just one
                    // bound, or with none and a NaN or infinite value, it is "typed.not_above".
                    // For confidence (0 to 1, open), 1.0 fails here because open excludes the
                    // bound, giving out_of_range with least 0.0 and most 1.0.
                    message(
                        if (least != null && most != null) "typed.out_of_range" else "typed.not_above",
                        "least" to least,
                        "most" to most,
                    )
                }
            },
        )

    /**
     * Free text. Without a [path], its place in the recipe is the id split
     * at the dots.
     */
    private fun text(
        id: String,
        read: (Recipe) -> String?,
        automatic: (SettingContext) -> String? = { null },
        path: ((Recipe) -> List<String>)? = null,
        refuse: (SettingContext) -> Message? = { null },
    ): Setting<String> =
        Setting(
            id,
            Setting.Form.Text,
            read,
            refuse = refuse,
            automatic = automatic,
            path = path ?: { id.split('.') },
        )

    // the title -------------------------------------------------------------------------------

    val title = text(
        "title",
        read = { it.title },
    )

    // the data --------------------------------------------------------------------------------

    val nIs = Setting(
        "data.n_is",
        Setting.Form.Choice,
        read = { it.data?.nIs },
        refuse = ::notPanels,
        choices = { NUnit.Listed.entries.map { Offer(it) } },
        check = { _, value ->
            if (value is NUnit.Written && value.text.isBlank()) message("typed.empty") else null
        },
        yaml = { value -> if (value is NUnit.Listed) value.id else mapOf("text" to (value as NUnit.Written).text) },
    )

    /** The key of the unit in the recipe depends on the kind of figure. */
    val unit = text(
        "data.units.value",
        read = { it.data?.units?.get(unitKey(it.kind)) },
        path = { listOf("data", "units", unitKey(it.kind)) },
        refuse = { ctx ->
            if (ctx.kind == FigureKind.Survival) {
                // Survival figures refuse the value unit outright; every other kind is refused
                // only when it is a panel figure.
                notFor(ctx)
            } else {
                notPanels(ctx)
            }
        },
    )

    /**
     * The id stays "data.units.x" while the path follows `unitXKey`: data.units.time on survival,
     * data.units.dose on dose–response, data.units.x otherwise. This is why `of` tries paths
     * before ids.
     */
    val unitX = text(
        "data.units.x",
        read = { it.data?.units?.get(unitXKey(it.kind)) },
        path = { listOf("data", "units", unitXKey(it.kind)) },
        refuse = { ctx ->
            if (ctx.kind in NAMED_X) {
                // Kinds in NAMED_X have names on the x axis, so they get this specific reason
                // rather than the generic one.
                message("setting.names_have_no_unit")
            } else {
                notPanels(ctx)
            }
        },
    )

    /**
     * Reads false when the recipe has no data block or no flag, so a missing value shows as off.
     */
    val doseIsLog = flag(
        "data.dose_is_log",
        read = { it.data?.doseIsLog ?: false },
        refuse = { ctx -> only(ctx, FigureKind.DoseResponse) },
    )

    // the summary -----------------------------------------------------------------------------

    private val noCentre: (SettingContext) -> Message? = { ctx ->
        when (ctx.kind) {
            in VALUES_WITH_CENTRE -> null
            FigureKind.Xy -> {
                // On an XY figure a centre only exists in the time-course view; a scatter is
                // refused with its own reason.
                if (ctx.recipe.style.view == XyView.TimeCourse) {
                    null
                } else {
                    message("setting.no_centre_in_scatter")
                }
            }

            // Box and violin figures get the reason that they draw quartiles, not the generic
            // refusal.
            FigureKind.BoxViolin -> message("setting.box_has_quartiles")
            else -> notFor(ctx)
        }
    }

    /** On a dose–response figure the centre is only drawn without points. */
    private val centreHidden: (SettingContext) -> Message? = { ctx ->
        if (ctx.kind == FigureKind.DoseResponse && ctx.recipe.style.showPoints) {
            // This is an idle reason, not a refusal: the value is kept but has no effect while
            // points are shown on a dose–response figure.
            message("setting.centre_only_without_points")
        } else {
            null
        }
    }

    /**
     * Shares `noCentre` and `centreHidden` with `error`, so centre and error are refused and idle
     * on exactly the same figures.
     */
    val centerOf = choice<Center>(
        "summary.center",
        Center.entries,
        read = { it.summary.center },
        idle = centreHidden,
        refuse = noCentre,
    )

    /**
     * Every Spread is offered; only while the stored centre is Median do Sd, Sem and Ci95 carry a
     * reason, and any spread outside OF_THE_MEAN stays plain.
     */
    val error = choice<Spread>(
        "summary.error",
        Spread.entries,
        read = { it.summary.error },
        idle = centreHidden,
        cannot = { ctx, spread ->
            // A median is not paired with an error of the mean.
            if (ctx.recipe.summary.center == Center.Median && spread in OF_THE_MEAN) {
                message("choice.error_of_the_mean")
            } else {
                null
            }
        },
        refuse = noCentre,
    )

    /**
     * The spreads that describe a mean, read by the `cannot` hook of `error`.
     */
    internal val OF_THE_MEAN = setOf(Spread.Sd, Spread.Sem, Spread.Ci95)

    // the test --------------------------------------------------------------------------------

    val marks = choice<TestMark>(
        "test.show",
        TestMark.entries,
        read = { it.test.show },
        idle = { ctx -> if (ctx.recipe.test.name == TestName.None) message("setting.no_test") else null },
        refuse = { ctx ->
            if (ctx.kind == FigureKind.DoseResponse) notFor(ctx) else notPanels(ctx)
        },
    )

    /**
     * With open bounds 0.95 is accepted, while 0.0 and 1.0 are both rejected as out of range.
     */
    val confidence = number(
        "test.confidence",
        read = { it.test.confidence },
        least = 0.0,
        most = 1.0,
        open = true,
        refuse = ::notPanels,
    )

    // the fit ---------------------------------------------------------------------------------

    val reportAs = choice<HalfMaximum>(
        "fit.report_as",
        HalfMaximum.entries,
        read = { it.fit.reportAs },
        refuse = { only(it, FigureKind.DoseResponse) },
    )

    /**
     * Each fixed fit parameter is a key in the `fit.fixed` map, with id "fit.fixed.<name>"; no
     * bounds are given, so only finiteness is checked before the extra check runs.
     */
    private fun fixed(name: String, check: (SettingContext, Double) -> Message?): Setting<Double> =
        number(
            "fit.fixed.$name",
            read = { it.fit.fixed[name] },
            check = check,
            refuse = { only(it, FigureKind.DoseResponse) },
        )

    /**
     * Compares against the stored bottom; equal values would make the curve flat. With no bottom
     * set, comparing with null is false and any finite top is accepted.
     */
    val fixedTop = fixed(
        "top",
    ) { ctx, value -> if (value == ctx.recipe.fit.fixed["bottom"]) message("typed.flat_curve") else null }

    /**
     * Mirror of `fixedTop`, compared against the stored top.
     */
    val fixedBottom = fixed(
        "bottom",
    ) { ctx, value -> if (value == ctx.recipe.fit.fixed["top"]) message("typed.flat_curve") else null }

    /**
     * Only a slope of exactly 0.0 is flat; any other finite value passes.
     */
    val fixedHillSlope = fixed("hill_slope") { _, value ->
        if (value == 0.0) message("typed.flat_curve") else null
    }

    // the preset ------------------------------------------------------------------------------

    val preset = Setting(
        "style.preset",
        Setting.Form.Choice,
        read = { it.style.preset },
        choices = { Journal.all.map { Offer(it.id) } },
    )

    // the size --------------------------------------------------------------------------------

    /** A journal may refuse some of the widths. */
    val width = choice<FigureWidth>(
        "style.width",
        FigureWidth.entries,
        read = { it.style.width },
        idle = { ctx -> ctx.recipe.style.widthMm?.let { message("setting.width_is_given", "mm" to it) } },
        cannot = { ctx, width -> ctx.journal?.widths?.first { it.width == width }?.refusal },
        refuse = { null },
    )

    /** The least and the most side of a figure, in mm. */
    internal val SIDE: Pair<Double, Double>
        get() = 10.0 to 1000.0

    /**
     * The automatic width converts the style's width in points with `mm`; when the style or its
     * point width is missing, the lambda returns null through `return@number`. The check rounds
     * the least width up to one decimal: with a height ratio of 0.75, 10 / 0.75 × 10 = 133.33,
     * ceil gives 134, so the floor is 13.4 mm.
     */
    val widthMm = number(
        "style.width_mm",
        read = { it.style.widthMm },
        least = SIDE.first,
        most = SIDE.second,
        automatic = { mm(it.style?.widthPt ?: return@number null) },
        // Without a given height, the height follows the width by the house
        // ratio, so the width must be wide enough to keep the height in range.
        check = { ctx, value ->
            val floor = ceil(
                SIDE.first /
                    JournalPresets.bundled.house.heightRatio.value!!.toDouble() * 10,
            ) / 10
            if (ctx.recipe.style.heightMm == null && value < floor) {
                // Reuses the out_of_range message with the raised floor, so the message shows the
                // least width that really applies. This check is skipped when a height is given.
                message("typed.out_of_range", "least" to floor, "most" to SIDE.second)
            } else {
                null
            }
        },
        refuse = { null },
    )

    /**
     * Same bounds as the width but with no extra check, because nothing is derived from the height
     * here; its automatic value comes from the style's height in points.
     */
    val heightMm = number(
        "style.height_mm",
        read = { it.style.heightMm },
        least = SIDE.first,
        most = SIDE.second,
        automatic = { mm(it.style?.heightPt ?: return@number null) },
        refuse = { null },
    )

    /** Points to millimetres, rounded to two decimals. */
    internal fun mm(pt: Double): Double = Math.round(pt / 2.834645669291339 * 100) / 100.0

    // the colour ------------------------------------------------------------------------------

    val colours = choice<Palette>(
        "style.palette",
        Palette.entries,
        read = { it.style.palette },
        refuse = ::notPanels,
    )

    // the points ------------------------------------------------------------------------------

    /**
     * An XY scatter without a fit would show nothing at all without its
     * points, so there they can't be turned off.
     */
    val points = flag(
        "style.points",
        read = { it.style.showPoints },
        on = "show",
        off = "hide",
        cannotBeOff = { ctx ->
            if (
                ctx.kind == FigureKind.Xy &&
                ctx.recipe.style.view == XyView.Scatter &&
                ctx.recipe.fit.model == FitModel.None
            ) {
                // Only the "off" offer carries this reason; "on" is always offered plainly.
                message("choice.nothing_left")
            } else {
                null
            }
        },
        refuse = { ctx ->
            if (ctx.kind == FigureKind.Survival) notFor(ctx) else notPanels(ctx)
        },
    )

    /**
     * Closed bounds of 0.5 to 36 pt. The automatic value comes from the style's marker size.
     * Survival figures are exempt from the idle rule, so hidden points do not make the size idle
     * there.
     */
    val pointSize = number(
        "style.point_size_pt",
        read = { it.style.pointSizePt },
        least = 0.5,
        most = 36.0,
        // A size may be set while the points are hidden; it then has no effect.
        idle = { ctx ->
            if (!ctx.recipe.style.showPoints && ctx.kind != FigureKind.Survival) {
                message("setting.points_are_hidden")
            } else {
                null
            }
        },
        automatic = { it.style?.markerPt?.toDouble() },
        refuse = ::notPanels,
    )

    /**
     * Refused outside WITH_SUBJECTS, with its own reason for grouped figures; idle whenever points
     * are hidden. Survival never reaches the idle rule because it is refused.
     */
    val colourBy = choice<ColorBy>(
        "style.color_by",
        ColorBy.entries,
        read = { it.style.colorBy },
        idle = { ctx -> if (!ctx.recipe.style.showPoints) message("setting.points_are_hidden") else null },
        cannot = { ctx, dim ->
            // Outside paired figures, colouring by subject needs a subject column.
            if (dim == ColorBy.Subject && ctx.kind != FigureKind.Paired) {
                // Only reached for Subject on a non-paired figure; a recipe without data counts as
                // having no subject column.
                val data = ctx.recipe.data
                if (data?.columns?.subject == null) message("choice.needs_subject_column") else null
            } else {
                null
            }
        },
        refuse = { ctx ->
            when (ctx.kind) {
                in WITH_SUBJECTS -> null
                // On grouped figures the colour already encodes the group, so this reason replaces
                // the generic one.
                FigureKind.Grouped -> message("setting.colour_is_the_group")
                else -> notFor(ctx)
            }
        },
    )

    // the shape -------------------------------------------------------------------------------

    val bar = flag(
        "style.bar",
        read = { it.style.bar },
        refuse = { only(it, FigureKind.ColumnScatter, FigureKind.Grouped) },
    )

    /**
     * Box or violin shape, only on box/violin figures.
     */
    val shape = choice<BoxShape>(
        "style.shape",
        BoxShape.entries,
        read = { it.style.shape },
        refuse = { only(it, FigureKind.BoxViolin) },
    )

    /**
     * Whiskers stay settable but idle while the shape is a violin.
     */
    val whiskersTo = choice<Whiskers>(
        "style.whiskers",
        Whiskers.entries,
        read = { it.style.whiskers },
        idle = { ctx ->
            if (ctx.recipe.style.shape == BoxShape.Violin) message("setting.violin_has_no_whiskers") else null
        },
        refuse = { only(it, FigureKind.BoxViolin) },
    )

    // the view --------------------------------------------------------------------------------

    val view = choice<XyView>(
        "style.view",
        XyView.entries,
        read = { it.style.view },
        refuse = { only(it, FigureKind.Xy) },
    )

    // the survival ----------------------------------------------------------------------------

    val censorMarks = flag(
        "style.censor_marks",
        read = { it.style.censorMarks },
        refuse = { only(it, FigureKind.Survival) },
    )

    /**
     * Survival only; `refusedByFormat` also lists it for every other kind.
     */
    val atRisk = flag(
        "style.at_risk",
        read = { it.style.atRisk },
        refuse = { only(it, FigureKind.Survival) },
    )

    /**
     * Stored as a Boolean but written to YAML as "percent" or "fraction".
     */
    val survivalInPercent = flag(
        "style.survival_as",
        read = { it.style.survivalInPercent },
        on = "percent",
        off = "fraction",
        refuse = { only(it, FigureKind.Survival) },
    )

    // the band --------------------------------------------------------------------------------

    /** Only for survival curves and for XY figures with a linear fit. */
    val bandAround = choice<Band>(
        "style.band",
        Band.entries,
        read = { it.style.band },
        refuse = { ctx ->
            when {
                // The branches are tested in order, so an Xy figure with a linear fit is accepted
                // before the general Xy case below.
                ctx.kind == FigureKind.Survival -> null
                ctx.kind == FigureKind.Xy && ctx.recipe.fit.model == FitModel.Linear -> null
                // Any other Xy fit model, including none, gets the no-line reason instead of the
                // generic refusal.
                ctx.kind == FigureKind.Xy -> message("setting.no_line")
                else -> notFor(ctx)
            }
        },
        cannot = { ctx, band ->
            if (band == Band.Prediction && ctx.kind == FigureKind.Survival) {
                // Survival keeps the other bands and offers Prediction with this reason.
                message("choice.no_prediction_band")
            } else {
                null
            }
        },
    )

    // the annotation --------------------------------------------------------------------------

    /**
     * Notes have nothing to say without a test, except on a dose–response
     * figure. Paired and grouped figures don't take them.
     */
    val notes = flag(
        "style.notes",
        read = { it.style.showNotes },
        on = "show",
        off = "hide",
        idle = { ctx -> if (ctx.kind != FigureKind.DoseResponse && ctx.recipe.test.name == TestName.None) message("setting.no_test") else null },
        refuse = { ctx ->
            if (ctx.kind == FigureKind.Paired || ctx.kind == FigureKind.Grouped) notFor(ctx) else notPanels(ctx)
        },
    )

    // the type --------------------------------------------------------------------------------

    /** Defaults to the font of the figure style. */
    val fontFamily = text(
        "style.font.family",
        read = { it.style.font.family },
        automatic = { it.style?.fontFamily },
    )

    /**
     * Closed bounds of 1 to 72 pt, with the automatic value taken from the style's text size.
     */
    val textSize = number(
        "style.font.size_pt",
        read = { it.style.font.sizePt },
        least = 1.0,
        most = 72.0,
        automatic = { it.style?.textPt?.toDouble() },
        refuse = { null },
    )

    // the axes --------------------------------------------------------------------------------

    /** The settings of one axis, read through [axis] from the recipe. */
    class Axis(name: String, axis: (Recipe) -> RecipeAxis, private val isX: Boolean) {

        // Axis titles are refused only on panel figures, even on an axis of names.
        val title = text(
            "style.axis.$name.title",
            read = { axis(it).title },
            refuse = ::notPanels,
        )

        /** A log scale is refused for survival curves and where the data
         *  has values not above zero. */
        val scale = choice<AxisScale>(
            "style.axis.$name.scale",
            AxisScale.entries,
            read = { axis(it).scale },
            cannot = { ctx, scale ->
                if (scale == AxisScale.Linear) {
                    // A linear scale is always offered without a reason; only the other scales are
                    // checked.
                    null
                } else if (ctx.kind == FigureKind.Survival) {
                    // Survival curves reject every non-linear scale.
                    message("choice.survival_is_linear")
                } else if ((if (isX) ctx.facts?.hasXBelowZero(ctx.kind) else ctx.facts?.hasValueNotAboveZero) == true) {
                    // The x axis asks `hasXBelowZero` for the kind and the y axis asks
                    // `hasValueNotAboveZero`. When facts are null, neither equals true, so the
                    // scale is allowed.
                    message("choice.not_above_zero")
                } else {
                    null
                }
            },
            refuse = ::noNumbers,
        )

        // Checks the new min against the stored max and scale; e.g. a stored max of 10 with a new
        // min of 12 gives axis_ends.
        val min = end("style.axis.$name.min", { axis(it).min }) { ctx, value ->
            limits(value, axis(ctx.recipe).max, axis(ctx.recipe).scale)
        }

        // Mirror of `min`: the new max is checked against the stored min.
        val max = end("style.axis.$name.max", { axis(it).max }) { ctx, value ->
            limits(axis(ctx.recipe).min, value, axis(ctx.recipe).scale)
        }

        /** Spacing of the ticks, above zero; only on a linear axis. */
        val ticksEvery = number(
            "style.axis.$name.ticks_every",
            read = { axis(it).ticksEvery },
            least = 0.0,
            open = true,
            refuse = { ctx -> noNumbers(ctx) ?: log(ctx) },
        )

        // Used by `ticksEvery` after `noNumbers` through `?:`, so on an axis of names that reason
        // wins over this one.
        private val log: (SettingContext) -> Message? = { ctx ->
            if (axis(ctx.recipe).scale == AxisScale.Linear) null else message("setting.linear_axis_only")
        }

        // Axis ends have no fixed bounds; they are checked only for finiteness and against each
        // other through `check`.
        private fun end(
            id: String,
            read: (Recipe) -> Double?,
            check: (SettingContext, Double) -> Message?,
        ): Setting<Double> =
            number(
                id,
                read = read,
                check = check,
                refuse = { ctx -> noNumbers(ctx) },
            )

        /**
         * On a log axis both ends must be above zero, and the lower end must
         * stay below the upper one.
         */
        private fun limits(min: Double?, max: Double?, scale: AxisScale): Message? =
            if (
                scale != AxisScale.Linear &&
                (
                    (min != null && min <= 0.0) ||
                        (max != null && max <= 0.0)
                    )
            ) {
                // The log test comes first, so min 0 and max −1 on a log axis gives
                // not_on_log_axis rather than axis_ends.
                message("typed.not_on_log_axis")
            } else if (min != null && max != null && min >= max) {
                // Equal ends are rejected too; e.g. min 5 and max 5.
                message("typed.axis_ends", "min" to min, "max" to max)
            } else {
                null
            }

        // Only the x axis of a kind in NAMED_X is refused as an axis of names; the y axis, and all
        // axes of other kinds, are refused only on panels.
        private fun noNumbers(context: SettingContext): Message? =
            if (isX && context.kind in NAMED_X) message("setting.axis_of_names") else notPanels(context)

        // Builds a new list on each access, in the order title, scale, min, max, ticksEvery, which
        // sets their place in `Settings.all`.
        internal val all: List<Setting<*>>
            get() = listOf(title, scale, min, max, ticksEvery)
    }

    /**
     * The x axis reads `style.x`, and its ids start with "style.axis.x.".
     */
    val x = Axis("x", { it.style.x }, isX = true)
    val y = Axis("y", { it.style.y }, isX = false)

    // the legend ------------------------------------------------------------------------------

    val language = Setting(
        "legend.language",
        Setting.Form.Choice,
        read = { it.legend.language },
        choices = { ctx -> ctx.languages.map { Offer(it) } },
    )

    /**
     * Offered for every kind, since it never refuses.
     */
    val automaticLegend = flag(
        "legend.auto",
        read = { it.legend.auto },
        refuse = { null },
    )

    // the export ------------------------------------------------------------------------------

    val formats = Setting(
        "export.formats",
        Setting.Form.Several,
        read = { it.export.formats?.toSet() },
        choices = { ExportFormat.entries.map { Offer(setOf(it)) } },
        // Defaults to the usual format of the journal.
        automatic = { it.journal?.usualFormat?.let(::setOf) },
        yaml = { set -> ExportFormat.entries.filter { it in set }.map { it.id } },
    )

    /**
     * The stored value is a whole number read as a Double. Bounds are 72 to 2400 inclusive, and
     * the check rejects fractions: 300.0 passes, 300.5 fails.
     */
    val dpi = number(
        "export.dpi",
        read = { it.export.dpi?.toDouble() },
        least = 72.0,
        most = 2400.0,
        automatic = { it.style?.rasterDpi?.toDouble() },
        // Only whole numbers.
        check = { _, value -> if (value % 1.0 != 0.0) message("typed.whole_number") else null },
        refuse = { null },
    )

    /**
     * Applies to every kind.
     */
    val writeSourceData = flag(
        "export.source_data",
        read = { it.export.sourceData },
        refuse = { null },
    )

    /**
     * Each language is offered as a one-element set. The YAML lists the chosen ids in
     * ScriptLanguage entry order, whatever order the set has.
     */
    val scripts = Setting(
        "export.scripts",
        Setting.Form.Several,
        read = { it.export.scripts.toSet() },
        choices = { ScriptLanguage.entries.map { Offer(setOf(it)) } },
        yaml = { set -> ScriptLanguage.entries.filter { it in set }.map { it.id } },
    )

    // the panels ------------------------------------------------------------------------------

    val panelColumns = number(
        "layout.columns",
        read = { it.panelColumns?.toDouble() },
        least = 1.0,
        most = 6.0,
        check = { _, value -> if (value % 1.0 != 0.0) message("typed.whole_number") else null },
        refuse = { only(it, FigureKind.Panels) },
    )

    /** Every setting, in order. */
    val all: List<Setting<*>> = listOf(
        title,
        nIs, unit, unitX, doseIsLog,
        centerOf, error, marks, confidence,
        reportAs, fixedTop, fixedBottom, fixedHillSlope,
        preset, width, widthMm, heightMm, colours, points, pointSize, colourBy, bar, shape, whiskersTo,
        view, censorMarks, atRisk, survivalInPercent, bandAround, notes,
        fontFamily, textSize,
    ) +
        x.all + y.all +
        listOf(language, automaticLegend, formats, dpi, writeSourceData, scripts, panelColumns)

    /** The settings that a figure of this kind can't take. */
    internal fun refusedByFormat(kind: FigureKind, hasSubjects: Boolean): List<Setting<*>> = buildList {
        // Depends only on the kind and `hasSubjects`, never on the recipe, so an Xy figure without
        // a linear fit still keeps the band out of this list.
        if (kind != FigureKind.Survival) {
            add(atRisk)
            add(survivalInPercent)
        }
        // Survival and Xy keep the band here; every other kind drops it.
        if (kind != FigureKind.Survival && kind != FigureKind.Xy) add(bandAround)
        // Grouped figures colour by group; others need subjects unless paired.
        if (kind == FigureKind.Grouped || (kind != FigureKind.Paired && !hasSubjects)) {
            // E.g. BoxViolin with no subjects drops colourBy, Grouped always drops it, and Paired
            // never does.
            add(colourBy)
        }
    }

    /**
     * Chooses the key under data.units for `unit`: response on dose–response, y on Xy, value
     * otherwise.
     */
    internal fun unitKey(kind: FigureKind): String =
        when (kind) {
            FigureKind.DoseResponse -> "response"
            FigureKind.Xy -> "y"
            else -> "value"
        }

    /**
     * Chooses the key under data.units for `unitX`; it falls back to x for any kind not matched.
     */
    internal fun unitXKey(kind: FigureKind): String =
        when (kind) {
            FigureKind.Survival -> "time"
            FigureKind.DoseResponse -> "dose"
            else -> "x"
        }

    /** Looked up by the path in [recipe] first, then by id. */
    internal fun of(key: String, recipe: Recipe?): Setting<*>? {
        // Paths can depend on the recipe's kind, so with a survival recipe "data.units.time" finds
        // `unitX`; without a recipe only ids can match.
        recipe?.let {
            all.firstOrNull { setting -> setting.path(it).joinToString(".") == key }?.let { return it }
        }
        // Falls back to the id, so "data.units.x" always finds `unitX`, whatever the kind; returns
        // null when nothing matches.
        return all.firstOrNull { it.id == key }
    }

    /**
     * Kinds whose x axis holds names; used by `unitX` and `Axis.noNumbers`.
     */
    private val NAMED_X = setOf(FigureKind.ColumnScatter, FigureKind.BoxViolin, FigureKind.Paired, FigureKind.Grouped)
    /**
     * Kinds for which `noCentre` accepts a centre without further conditions.
     */
    private val VALUES_WITH_CENTRE = setOf(
        FigureKind.ColumnScatter,
        FigureKind.Paired,
        FigureKind.Grouped,
        FigureKind.DoseResponse,
    )
    /**
     * Kinds that may colour points by a dimension, read by the refusal hook of `colourBy`; this
     * includes BoxViolin, which `refusedByFormat` only drops when there are no subjects.
     */
    private val WITH_SUBJECTS = setOf(FigureKind.ColumnScatter, FigureKind.BoxViolin, FigureKind.Paired)
}
