/*
 * Builds the typed Recipe from a decoded string-keyed mapping: RecipeReader.recipe walks the
 * top-level sections and hands the nested data and axis parts to data and axis. Sections are
 * fetched through part, so an absent one reads as an empty map and its fields take their defaults.
 * Enums go through choice; most fall back to a default on a miss, while kind, export formats and
 * scripts throw through !!.
 */
package com.bradania.bench.records

/** One validated recipe in its typed layout. */
data class Recipe(
    val id: String,
    val kind: FigureKind,
    val title: String?,
    val isDraft: Boolean,
    val record: String?,
    val data: RecipeData?,
    val summary: RecipeSummary,
    val test: RecipeTest,
    val fit: RecipeFit,
    val style: RecipeStyle,
    val legend: RecipeLegend,
    val export: RecipeExport,
    val panels: List<RecipePanel>,
    val panelColumns: Int?,
)

/** Resolve a [Choice] enum constant by its id, or null on miss. */
private inline fun <reified T> choice(id: Any?): T? where T : Enum<T>, T : Choice =
    enumValues<T>().firstOrNull { it.id == id }

/**
 * Turns a recipe's fields into its typed [Recipe]. The fields are trusted to fit the recipe schema;
 * an absent key takes its default.
 */
object RecipeReader {
    /**
     * Required keys are enforced only by casts and !!, so a missing or non-text id, or a kind with
     * no matching id, throws instead of defaulting.
     */
    fun recipe(values: Map<String, Any?>): Recipe {
        // style is read up front because many fields come from it and from its axis sub-section;
        // with no style key both are empty maps, so each axis gets a null title, a Linear scale
        // and null bounds.
        val style = part(values, "style")
        val axis = part(style, "axis")
        // Flags follow two patterns: `== true` is false unless the value is literally true, and
        // `!= false` is true unless it is literally false, so draft: "yes" still gives isDraft
        // false.
        return Recipe(
            id = values["id"] as String,
            kind = choice<FigureKind>(values["kind"])!!,
            title = values["title"] as String?,
            isDraft = values["draft"] == true,
            record = values["record"] as String?,
            data = (values["data"] as? Map<*, *>)?.let(::data),
            summary = part(values, "summary").let {
                // An unknown or absent id falls back to Mean and Sd rather than failing.
                RecipeSummary(choice(it["center"]) ?: Center.Mean, choice(it["error"]) ?: Spread.Sd)
            },
            test = part(values, "test").let {
                // Each pairs entry must be a list, and its first two items become text, so [1,
                // "b"] gives ("1", "b") and any further items are dropped. ss_type takes any
                // number truncated by toInt, so 2.9 gives 2.
                RecipeTest(
                    name = choice(it["name"]) ?: TestName.None,
                    variant = choice(it["variant"]) ?: TTestVariant.Welch,
                    welch = it["welch"] == true,
                    alternative = choice(it["alternative"]) ?: Alternative.TwoSided,
                    confidence = double(it["confidence"]) ?: 0.95,
                    postHoc = choice(it["post_hoc"]) ?: PostHoc.None,
                    adjust = choice(it["adjust"]) ?: Adjustment.Holm,
                    compare = choice(it["compare"]) ?: Comparison.AllPairs,
                    control = it["control"] as String?,
                    pairs = list(it["pairs"]).map { pair -> (pair as List<*>).let { p -> "${p[0]}" to "${p[1]}" } },
                    ssType = (it["ss_type"] as Number?)?.toInt() ?: 3,
                    interaction = it["interaction"] != false,
                    show = choice(it["show"]) ?: TestMark.PValues,
                )
            },
            fit = part(values, "fit").let {
                // Every value under fixed must be a number: a null value fails on !! and a
                // non-number fails the cast in double.
                RecipeFit(
                    model = choice(it["model"]) ?: FitModel.None,
                    fixed = part(it, "fixed").entries.associate { (k, v) -> "$k" to double(v)!! },
                    reportAs = choice(it["report_as"]) ?: HalfMaximum.Ec50,
                    throughOrigin = it["through_origin"] == true,
                )
            },
            style = RecipeStyle(
                preset = style["preset"] as String? ?: "nature",
                width = choice(style["width"]) ?: FigureWidth.Single,
                widthMm = double(style["width_mm"]),
                heightMm = double(style["height_mm"]),
                palette = choice(style["palette"]) ?: Palette.OkabeIto,
                colors = strings(style["colors"]),
                showPoints = style["points"] != false,
                pointSizePt = double(style["point_size_pt"]),
                colorBy = choice(style["color_by"]) ?: ColorBy.Group,
                bar = style["bar"] == true,
                shape = choice(style["shape"]) ?: BoxShape.Box,
                whiskers = choice(style["whiskers"]) ?: Whiskers.Tukey,
                view = choice(style["view"]) ?: XyView.Scatter,
                censorMarks = style["censor_marks"] != false,
                atRisk = style["at_risk"] == true,
                survivalInPercent = style["survival_as"] == "percent",
                band = choice(style["band"]) ?: Band.None,
                showNotes = style["notes"] != false,
                font = part(style, "font").let { RecipeFont(it["family"] as String?, double(it["size_pt"])) },
                x = axis(part(axis, "x")),
                y = axis(part(axis, "y")),
            ),
            legend = part(values, "legend").let {
                RecipeLegend(it["language"] as String? ?: "en", it["auto"] != false)
            },
            export = part(values, "export").let {
                // formats stays null when the key is absent, so absent differs from an empty list;
                // scripts instead defaults to empty, and a single value becomes a list of one. In
                // both, an unknown id throws through !!.
                RecipeExport(
                    formats = (it["formats"] as List<*>?)?.map { f -> choice<ExportFormat>(f)!! },
                    dpi = (it["dpi"] as Number?)?.toInt(),
                    sourceData = it["source_data"] == true,
                    scripts = list(it["scripts"]).map { s -> choice<ScriptLanguage>(s)!! },
                )
            },
            panels = list(values["panels"]).map { (it as Map<*, *>).let { p -> RecipePanel(p["figure"] as String, p["label"] as String?) } },
            panelColumns = (part(values, "layout")["columns"] as Number?)?.toInt(),
        )
    }

    private fun data(data: Map<*, *>): RecipeData {
        // file is read first because the delimiter default is derived from it; a missing or
        // non-text file throws.
        val file = data["file"] as String
        // With no columns section, every column field below is null, series included.
        val columns = part(data, "columns")
        // Multi-name columns go through names, so y: od gives ["od"] and y: [1, 2] gives ["1",
        // "2"]; missing takes RecipeData.MISSING only when the key is absent.
        return RecipeData(
            file = file,
            sha256 = data["sha256"] as String? ?: "",
            sheet = data["sheet"] as String?,
            encoding = choice(data["encoding"]) ?: TextEncoding.Utf8,
            delimiter = choice(data["delimiter"]) ?: DataFileKind.defaultDelimiter(file),
            decimal = choice(data["decimal"]) ?: DecimalMark.Point,
            headerRow = (data["header_row"] as Number?)?.toInt() ?: 1,
            layout = choice(data["layout"]) ?: DataLayout.Long,
            columns = RecipeColumns(
                group = columns["group"] as String?,
                value = columns["value"] as String?,
                subject = columns["subject"] as String?,
                groups = columns["groups"]?.let(::names),
                condition = columns["condition"] as String?,
                conditions = columns["conditions"]?.let(::names),
                x = columns["x"] as String?,
                y = columns["y"]?.let(::names),
                dose = columns["dose"] as String?,
                response = columns["response"]?.let(::names),
                time = columns["time"] as String?,
                event = columns["event"] as String?,
                series = (columns["series"] as Map<*, *>?)?.entries?.associate { (k, v) -> "$k" to names(v) },
            ),
            order = data["order"]?.let(::names),
            labels = strings(data["labels"]),
            units = strings(data["units"]),
            missing = data["missing"]?.let(::names) ?: RecipeData.MISSING,
            exclude = list(data["exclude"]).map {
                // Each exclude entry must be a map with a numeric row, which toInt truncates;
                // column stays optional.
                val e = it as Map<*, *>
                Exclusion((e["row"] as Number).toInt(), e["column"] as String?, e["reason"] as String? ?: "")
            },
            eventValues = (data["event_values"] as Map<*, *>?)?.let { EventValues(list(it["event"]), list(it["censored"])) },
            doseIsLog = data["dose_is_log"] == true,
            where = part(data, "where").entries.associate { (k, v) -> "$k" to list(v).filterNotNull() },
            nIs = when (val n = data["n_is"]) {
                // An absent n_is gives null, a map must carry a text entry, and any other value is
                // matched as a Listed id, giving null on a miss.
                null -> null
                is Map<*, *> -> NUnit.Written(n["text"] as String)
                else -> choice<NUnit.Listed>(n)
            },
        )
    }

    /**
     * Arguments are positional in RecipeAxis order: title, scale, min, max, then tick spacing.
     */
    private fun axis(axis: Map<*, *>) = RecipeAxis(
        axis["title"] as String?,
        choice(axis["scale"]) ?: AxisScale.Linear,
        double(axis["min"]),
        double(axis["max"]),
        double(axis["ticks_every"]),
    )

    /** The mapping under [key], empty when absent. */
    private fun part(values: Any?, key: String): Map<*, *> = (values as Map<*, *>)[key] as? Map<*, *> ?: emptyMap<Any, Any>()

    /** A list, a single value as a list of one, or an empty list when absent. */
    private fun list(value: Any?): List<Any?> = value as? List<*> ?: listOfNotNull(value)

    /**
     * Each item is turned to text by a string template, so [null, 2] gives ["null", "2"].
     */
    private fun names(value: Any?): List<String> = list(value).map { "$it" }

    /**
     * Anything other than a map gives an empty map; keys and values are turned to text the same
     * way names does it.
     */
    private fun strings(value: Any?): Map<String, String> =
        (value as? Map<*, *>)?.entries?.associate { (k, v) -> "$k" to "$v" } ?: emptyMap()

    /**
     * Accepts any Number, whether Long, Double or BigInteger; a non-numeric value such as text
     * throws on the cast.
     */
    private fun double(value: Any?): Double? = (value as Number?)?.toDouble()
}
