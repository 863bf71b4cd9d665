/*
 * Checks one research folder and gathers the problems and file hashes it finds into a report.
 * run() first takes the folder's own problems. It then walks the records: duplicate ids, missing
 * figures, follows links, and locked predictions against the prediction_locked history snapshots.
 * Then it walks each figure recipe: its record, panels, data file, where filter, the names used by
 * order, labels and test, and legend.md. Every step appends to the two shared lists, so one
 * instance serves one run, and workbook data is read only when a WorkbookNames reader is given.
 */
package com.bradania.bench.records

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/** check for a research folder: data, records, figures, and the record history. */
class FolderCheck(private val folder: ResearchFolder, private val workbooks: WorkbookNames?) {
    /**
     * Shared by every step; run() never clears them, so a second call on the same instance reports
     * every earlier entry again.
     */
    private val problems = mutableListOf<Problem>()
    private val hashes = mutableListOf<FileHash>()

    /**
     * Every failure found by this class is an Error of kind Check; read and parse failures keep
     * the kind their exception or source carries.
     */
    private fun error(file: String, message: String, hint: String? = null) {
        problems += Problem(Severity.Error, file, Problem.Kind.Check, message, hint = hint)
    }

    /**
     * The order only sets the order of the report: folder problems first, then records, then
     * figures.
     */
    fun run(): FolderReport {
        problems += folder.info.problems
        records()
        figures()
        return FolderReport(problems, hashes)
    }

    // records: ids, prediction locks, the snapshots in the history

    private fun records() {
        // Maps each record id to the first file that carried it; a later file with the same id is
        // reported and does not replace the entry, and follows links resolve against every id seen
        // here.
        var firstFile = linkedMapOf<String, String>()
        var table = mutableListOf<RecordFile>()
        for (record in folder.records()) {
            problems += record.problems
            val id = record.anyId
            if (id != null) {
                val other = firstFile.putIfAbsent(id, record.file)
                if (other != null) error(record.file, "the id is also the one of $other (a copy?)")
            }
            // Only parsed records go on to the figures, follows and history checks; the rest add
            // their problems and, where an id was found, take part in the duplicate check.
            if (record.parsed != null) {
                table += record
                if (record.isPredictionLocked)
                    hashes += FileHash("prediction_sha256", record.file, record.predictionSha256!!)
                // A figures value that is not a list counts as none; each string entry needs a
                // recipe under figures/<name>, and non-string entries are skipped.
                for (figure in record.front["figures"] as? List<*> ?: listOf<Any>()) {
                    if (figure is String && folder.figureFile(figure) == null)
                        error(record.file, "figure $figure has no figures/$figure/recipe.yaml",
                            Near.hint(figure, folder.recipePaths().map { p -> p.parent.name }))
                }
            }
        }
        // A second pass, so a record may follow one that comes later in folder.records().
        for (record in table) {
            val follows = record.front["follows"]
            if (follows is String && follows.isNotEmpty() && follows !in firstFile)
                error(record.file, "follows $follows, which is no record in this folder")
        }
        // the history: the hashes of the locked predictions, by record
        val snapshots = hashMapOf<String, MutableSet<Any?>>()
        for (path in folder.historyPaths()) {
            val file = folder.relative(path)
            // An unreadable file or an entry that did not parse adds only its problems; only
            // prediction_locked entries add a hash and a snapshot.
            val bytes = folder.read(path) ?: continue
            val entry = HistoryEntry(file, bytes)
            problems += entry.problems
            val parsed = entry.parsed ?: continue
            if (entry.event != HistoryEvent.PredictionLocked) continue
            hashes += FileHash("prediction_sha256", entry.file, parsed.predictionSha256)
            // Collects, per record id, the prediction_sha256 values of its snapshots; one record
            // may have several. This key and the lookup below both go through pythonStr, so ids
            // compare by that rendering.
            snapshots.getOrPut(pythonStr(entry.front["record"])) { mutableSetOf() } += entry.front["prediction_sha256"]
        }
        // A locked record passes when its prediction_sha256 is one of its id's snapshot values:
        // with snapshots {a1, b2}, b2 passes and c3 fails, and an id with no snapshot always
        // fails.
        for (record in table) {
            if (!record.isPredictionLocked) continue
            val onRecord = snapshots[pythonStr(record.front["id"])] ?: emptySet()
            if (record.front["prediction_sha256"] !in onRecord)
                error(record.file, "the locked prediction has no prediction_locked snapshot in .bradania/history")
        }
    }

    // figures: the recipe against the data, the record, and the legend

    private fun figures() {
        val recipes = folder.recipePaths()
        // Figure ids are the names of the folders that hold a recipe, used for the panel check
        // below.
        val figureIds = recipes.map { p -> p.parent.name }.toSet()
        for (path in recipes) {
            val file = folder.relative(path)
            val bytes = folder.read(path) ?: continue
            val figure = FigureFile(file, bytes)
            problems += figure.problems
            if (!figure.isRead) continue
            val values = figure.values
            // the record it names has to exist
            val record = values["record"]
            // The record path is resolved relative to the recipe's own folder.
            if (record is String && record.isNotEmpty() && ResearchFolder.fileAt(path.parent, record) == null)
                error(figure.file, "record $record does not exist",
                    Near.file(folder, "records", record)?.let { "write $it" })
            // Only panel figures list other figures; a panel that is not a map yields no figure
            // and is skipped.
            if (values["kind"] == FigureKind.Panels.id)
                for (panel in listOrEmpty(values["panels"])) {
                    val panelFigure = mapOrEmpty(panel)["figure"]
                    if (panelFigure is String && panelFigure !in figureIds)
                        error(figure.file, "panel figure $panelFigure is no figure folder", Near.hint(panelFigure, figureIds))
                }
            // Data and legend are checked for every read recipe, even after the errors above.
            data(figure, path.parent)
            legend(figure, path.parent)
        }
    }

    /** the recipe against its data file: hash, columns, exclusions, where, and names. */
    private fun data(figure: FigureFile, at: Path) {
        val data = mapOrEmpty(figure.values["data"])
        val dataFile = data["file"] as? String
        // A recipe without a data file has nothing more to check here.
        if (dataFile.isNullOrEmpty()) return
        val dataPath = ResearchFolder.fileAt(at, dataFile)
        if (dataPath == null) {
            error(figure.file, "data file $dataFile does not exist",
                Near.file(folder, "data", dataFile)?.let { "write $it" })
            return
        }
        val bytes = Files.readAllBytes(dataPath)
        val actual = sha256Hex(bytes)
        // The actual hash is recorded before the comparison, so the report has it even on a
        // mismatch; a recipe with no sha256 gives null and is always reported.
        hashes += FileHash("data sha256", figure.file, actual)
        if (data["sha256"] != actual)
            error(figure.file, "data.sha256 is ${pythonStr(data["sha256"])}, the file gives $actual")
        val table = try {
            // A null table means no workbook reader was given: the remaining data checks are
            // skipped without a problem.
            readTable(dataPath.name, bytes, data) ?: return
        } catch (e: NotReadableException) {
            problems += Problem(Severity.Error, figure.file, e.kind, "data file $dataFile: ${e.message}")
            return
        }
        val columns = mapOrEmpty(data["columns"])
        // A role may name one column, a list, or a map whose values are lists: {y: [a, b]} checks
        // a and b. Non-string names are never reported.
        for ((role, name) in columns) {
            val names = when (name) {
                is List<*> -> name
                is Map<*, *> -> name.values.flatMap { listOrEmpty(it) }
                else -> listOf(name)
            }
            for (n in names) if (dataIsMissing(table, n))
                error(figure.file, "columns.$role: no column $n in $dataFile", Near.hint("$n", table.columns))
        }
        for (exclusion in listOrEmpty(data["exclude"])) {
            val column = mapOrEmpty(exclusion)["column"]
            val row = mapOrEmpty(exclusion)["row"]
            if (dataIsMissing(table, column))
                error(figure.file, "exclude: no column $column in $dataFile", Near.hint("$column", table.columns))
            // Row numbers are only compared with the row count: with 10 rows, row 11 is reported
            // and row 10 is not.
            if (row is Number && compareNumbers(row, table.rows.size.toLong()) > 0)
                error(figure.file, "exclude: no row ${pythonStr(row)} in $dataFile, it has ${table.rows.size}")
        }
        // where: the rows the recipe keeps
        val kept = used(figure, data, table, dataFile) ?: return
        // the group, condition and test names against the kept rows
        checkNames(figure, data, columns, kept) { table.dataColumn(columns, it) }
    }

    /** the decoded table with the rows the `where` clause keeps, null where it names no column or value, or no row is left. */
    private fun used(figure: FigureFile, data: Map<*, *>, table: NameTable, file: String): NameTable? {
        // An absent or unknown decimal id falls back to Point.
        val decimal = DecimalMark.entries.firstOrNull { it.id == data["decimal"] } ?: DecimalMark.Point
        var rows = table.rows
        var broken = false
        // Columns are combined with AND and a column's values with OR: where {group: [A, B], day:
        // 1} keeps rows whose group is A or B and whose day is 1.
        for ((column, values) in mapOrEmpty(data["where"])) {
            column as String
            val at = table.columns.indexOf(DelimitedText.name(column))
            if (at < 0) {
                error(figure.file, "where: no column $column in $file", Near.hint(column, table.columns))
                broken = true
                continue
            }
            // Each value is looked for in all rows, not only those earlier columns kept, so values
            // that exist but never together pass here and show up only as no row being left.
            for (value in values as? List<*> ?: listOf(values))
                if (value is String || value is Number || value is Boolean)
                    if (table.rows.none { DelimitedText.isValue(it[at], value, decimal) }) {
                        error(figure.file, "where: no value ${pythonStr(value)} in column $column",
                            Near.hint("$value", table.rows.map { it[at] }))
                        broken = true
                    }
            val wanted = values as? List<*> ?: listOf(values)
            rows = rows.filter { row -> wanted.any { DelimitedText.isValue(row[at], it, decimal) } }
        }
        // Every where column is checked before giving up, so all broken columns are reported at
        // once.
        if (broken) return null
        // An empty table is never reported as having no row left.
        if (table.rows.isNotEmpty() && rows.isEmpty()) {
            error(figure.file, "where: no row is left")
            return null
        }
        return NameTable(table.columns, rows)
    }

    /** the data file as a table, null where no workbook reader is given; NotReadableException where it cannot be read. */
    private fun readTable(fileName: String, bytes: ByteArray, data: Map<*, *>): NameTable? {
        // header_row is used only as a whole number from 0 to 1048575; anything else gives 1, so
        // 2.0 becomes 2 while 2.5 or -1 become 1.
        val headerRow = (data["header_row"] as? Number)
            ?.takeIf { it.toDouble() >= 0 && it.toDouble() <= 1048575.0 && it.toDouble() % 1 == 0.0 }
            ?.toInt() ?: 1
        return when (DataFileKind.of(fileName)) {
            null -> throw NotReadableException("not a kind of file that is read (csv, tsv, txt, xlsx)")
            DataFileKind.Text -> {
                // Absent or unknown ids fall back to UTF-8 and to the delimiter the file name
                // gives.
                val encoding = TextEncoding.entries.firstOrNull { it.id == data["encoding"] } ?: TextEncoding.Utf8
                val delimiter = Delimiter.entries.firstOrNull { it.id == data["delimiter"] }
                    ?: DataFileKind.defaultDelimiter(fileName)
                val text = encoding.decode(bytes)
                    ?: throw NotReadableException("not ${encoding.id} text")
                // Each cell goes through DelimitedText.name, as the recipe's column and value
                // names do, so both sides compare alike.
                NameTable.of(DelimitedText.rows(text, delimiter.char).map { row -> row.map(DelimitedText::name) }, headerRow)
            }
            DataFileKind.Workbook -> try {
                // Without a reader this is null, which data() takes as skipping its remaining
                // checks.
                workbooks?.read(bytes, data["sheet"] as? String, headerRow)
            } catch (e: WorkbookNames.Unreadable) {
                // An Unreadable with its own words keeps the default kind; one without is reported
                // as a Parser problem with its cause's message.
                throw e.words?.let { NotReadableException(it) }
                    ?: NotReadableException("not a workbook: ${e.cause?.message}", Problem.Kind.Parser)
            }
        }
    }

    /**
     * The group and condition names that order, labels and the test use
     * have to be in the data or in the columns.
     */
    private fun checkNames(figure: FigureFile, data: Map<*, *>, columns: Map<*, *>, table: NameTable,
                           column: (String) -> String?) {
        // The missing markers, normalized, and the empty name never count as group or condition
        // names.
        val missing = (data["missing"] as? List<*> ?: RecipeData.MISSING)
            .filterIsInstance<String>().map(DelimitedText::name).toSet() + ""
        var known = emptySet<String>()
        var knownIn: String? = null
        // Groups come from the first source that exists: a group column present in the kept rows,
        // then columns.groups, then the keys of columns.series.
        val group = column("group")
        if (group != null) {
            known = table.namesValues(missing, group)
            knownIn = "column ${columns["group"]}"
        } else if (columns["groups"] is List<*>) {
            known = listOrEmpty(columns["groups"]).namesNamed(); knownIn = "columns.groups"
        } else if (columns["series"] is Map<*, *>) {
            known = mapOrEmpty(columns["series"]).keys.namesNamed(); knownIn = "columns.series"
        }
        // the conditions, for paired and grouped figures
        var conditions = emptySet<String>()
        var inConditions: String? = null
        // Conditions are collected only for paired and grouped figures; other kinds leave them
        // empty.
        if (figure.values["kind"] in listOf(FigureKind.Paired.id, FigureKind.Grouped.id)) {
            val condition = column("condition")
            if (condition != null) {
                conditions = table.namesValues(missing, condition)
                inConditions = "column ${columns["condition"]}"
            } else if (columns["conditions"] is List<*>) {
                conditions = listOrEmpty(columns["conditions"]).namesNamed(); inConditions = "columns.conditions"
            }
        }
        // order and labels name groups (and conditions): they have to exist
        val inside = listOfNotNull(knownIn, inConditions)
        // Order and labels are checked only when some source names the groups or conditions; a
        // label passes when it is in either set.
        if (inside.isNotEmpty())
            for (label in listOrEmpty(data["order"]) + mapOrEmpty(data["labels"]).keys)
                if (label is String && DelimitedText.name(label) !in known && DelimitedText.name(label) !in conditions)
                    error(figure.file, "group $label is not in ${inside.joinToString(" or ")}",
                        Near.hint("$label", known + conditions))
        // the test: its control and pairs, and the post hoc it allows
        val test = mapOrEmpty(figure.values["test"])
        // An explicit compare wins; otherwise a Dunnett post hoc means comparing within a
        // condition.
        val compare = if ("compare" in test) test["compare"]
            else if (test["post_hoc"] == PostHoc.Dunnett.id) Comparison.WithinCondition.id else null
        val against: String?
        var unit: Set<String>
        // Comparing within a group takes the control from the conditions; any other comparison
        // takes it from the groups.
        if (compare == Comparison.WithinGroup.id) { unit = conditions; against = inConditions }
        else { unit = known; against = knownIn }
        test["control"].let {
            if (against != null && it is String && it.isNotEmpty() && DelimitedText.name(it) !in unit)
                error(figure.file, "test.control $it is not in $against", Near.hint(it, unit))
        }
        if (knownIn == null) return // nothing names the groups: the pairs cannot be checked
        // Pairs are flattened, so [[A, B], [A, C]] checks A, B, A and C against the groups.
        for (pair in listOrEmpty(test["pairs"]).flatMap { listOrEmpty(it) })
            if (pair is String && DelimitedText.name(pair) !in known)
                error(figure.file, "test.pairs: $pair is not in $knownIn", Near.hint(pair, known))
        // tukey and dunnett within one factor need 3 levels of the other
        val acrossBetween = against != null
            && (compare == Comparison.WithinGroup.id || compare == Comparison.WithinCondition.id)
        // Applies when the compared levels have a source and compare is within a group or a
        // condition: tukey within_group with conditions {ctrl, drug} gives 2 < 3, so within groups
        // needs 3 conditions.
        if (test["name"] == TestName.TwoWayAnova.id)
            for (postHoc in listOf(PostHoc.Tukey.id, PostHoc.Dunnett.id))
                if (test["post_hoc"] == postHoc && acrossBetween && unit.size < 3) {
                    val (within, need) = if (compare == Comparison.WithinGroup.id) "groups" to "conditions"
                        else "conditions" to "groups"
                    error(figure.file,
                        "test.post_hoc $postHoc within $within needs 3 $need, the data has ${unit.size}: sidak or bonferroni")
                }
    }

    /** legend.md: the recorded hash of a legend Bradania wrote, and that it is untouched. */
    private fun legend(figure: FigureFile, at: Path) {
        val path = at.resolve("legend.md")
        // A figure without legend.md is not checked.
        if (!Files.isRegularFile(path)) return
        val file = folder.relative(path)
        val region = try {
            LegendRegion.find(Files.readAllBytes(path).decodeUtf8())
        } catch (e: NotReadableException) {
            problems += Problem(Severity.Error, file, e.kind, e.message!!)
            return
        }
        if (region == null) {
            // A missing region is an error unless legend.auto is explicitly false; an absent auto
            // counts as true.
            if (mapOrEmpty(figure.values["legend"])["auto"] != false)
                error(file, "no <!-- bradania:begin id=legend … --> … <!-- bradania:end --> region")
            return
        }
        // The region's hash is recorded even when it differs from the written one.
        hashes += FileHash("legend sha256", file, region.actual)
        if (!region.isUntouched)
            error(file, "the begin line says sha256=${pythonStr(region.written)}, the region gives ${region.actual} (edited by hand?)")
    }

    /**
     * A value of the wrong type is treated as absent rather than reported.
     */
    private fun listOrEmpty(value: Any?) = value as? List<*> ?: emptyList<Any?>()

    private fun mapOrEmpty(value: Any?) = value as? Map<*, *> ?: emptyMap<Any, Any?>()

    /** the table's name for a role, where the columns declare it and the column is in the table. */
    private fun NameTable.dataColumn(columns: Map<*, *>, role: String) =
        (columns[role] as? String)?.let(DelimitedText::name)?.takeIf { it in this.columns }

    /**
     * Non-string columns, null included, never count as missing.
     */
    private fun dataIsMissing(table: NameTable, column: Any?) =
        column is String && DelimitedText.name(column) !in table.columns

    /**
     * The column is one the table has, since dataColumn only returns names in it.
     */
    private fun NameTable.namesValues(missing: Set<String>, column: String) =
        rows.map { it[columns.indexOf(column)] }.toSet() - missing

    /**
     * Non-string entries are dropped before normalizing.
     */
    private fun Collection<*>.namesNamed() =
        filterIsInstance<String>().map(DelimitedText::name).toSet()
}
