package com.bradania.bench.desktop.texts

import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.workbench.Message
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Everything the desktop app says, in one language. */
class Texts private constructor(
    val language: AppLanguage,
    /** Dates and times are formatted for this locale. */
    val locale: Locale,
    /** The interface labels, one per property below. */
    private val table: Table,
    /** The words the core speaks, for this language. */
    private val said: Table,
) {
    /**
     * Each label property reads the key that equals its own name, so renaming a property also
     * changes the key it needs in every language file. A key missing from both this language and
     * English throws on first read, not at construction.
     */
    val appName by text
    val close by text
    val back by text
    val cancel by text
    val choose by text

    // --- The menu. ---
    val menuFile by text
    val menuNewRecord by text
    val menuNewStudy by text
    val menuOpen by text
    val menuRecent by text
    val menuCloseStudy by text
    val menuShowFolder by text
    val menuQuit by text
    val menuEdit by text
    val menuFind by text
    val menuSettings by text

    // --- How the dates read. ---
    val formatDay by text
    val formatDayYear by text
    val formatTime by text

    /** Joins a day and a time of day into one moment. */
    val formatMoment by args("day", "time")

    // --- Start (no study open) ---
    val startTitle by text
    val startBody by text
    val startNew by text
    val startOpen by text
    val startFigure by text
    val startSample by text
    val startRecent by text
    val startForget by arg("title")

    // --- The sample study ---
    val samplePrediction by text

    /** The sample figure's name. */
    val sampleFigureName by text
    val sampleRegion by text

    val sampleTitle by text
    val sampleBody by text
    val samplePlace by text
    val sampleCopy by text
    val sampleFolder by text

    val openDialogTitle by text

    // --- Problems opening a study ---
    val problemMissingTitle by arg("name")
    val problemMissingBody by text

    val problemNoStudyTitle by arg("name")
    val problemNoStudyBody by text

    val problemMakeStudy by text

    val problemCannotReadTitle by arg("name")
    val problemCannotReadBody by text

    val problemCannotWriteTitle by arg("name")
    val problemCannotWriteBody by text
    val problemOpenElsewhere by text
    val problemForget by text

    // --- Creating a study ---
    val newStudyTitle by text

    val newStudyName by text
    val newStudyNameHint by text

    val newStudyPlace by text
    val newStudyPlaceNote by text

    val newStudyPlaceDialog by text

    val newStudyWillMake by arg("path")

    val newStudyLanguage by text

    val newStudyLanguageNote by text

    val newStudyCreate by text

    val newStudyNoName by text

    val newStudyExists by text

    val newStudyCannotWrite by text

    val figureSoonTitle by text
    val figureSoonBody by text

    // --- The sidebar ---
    val sideRegion by text

    val sideSearch by text

    val sideSearchClear by text
    val sideRecords by text
    val sideFigures by text

    val sideNewRecord by text
    val sideNewFigure by text

    /**
     * The count fills the `{count}` place as digits.
     */
    val sideData by number("count")

    val sideNoRecords by text

    val sideNothing by arg("words")

    val sidePanels by arg("name")

    val sideDraftFigure by text

    val sideDataChanged by text

    val hitLine by args("place", "text")

    val hitLegend by text

    val hitData by text

    val hitColumns by text

    val hitOwn by text

    // --- Record phase ---
    val phaseDue by arg("day")
    val phaseToJudge by text
    val phaseDraft by text
    val phasePredicting by text
    val phaseRunning by text
    val phaseRunningUntil by arg("day")
    val phaseNewer by text
    val phaseUnreadable by text
    val judgedLine by args("judgment", "next")
    val studyMissing by text
    val studyNewer by text
    val studyBroken by text
    val nothingOpenTitle by text
    val nothingYetTitle by text
    val nothingYetBody by text

    // --- Record sections ---
    val fieldTitle by text
    val fieldQuestion by text
    val fieldPrediction by text
    val fieldCriteria by text
    val fieldDue by text
    val fieldTried by text
    val fieldResult by text
    val fieldJudgment by text
    val fieldNext by text
    val fieldWhy by text
    val titleHint by text

    val earlierLine by text
    val followPick by text
    val followNone by text
    val questionHint by text
    val predictionHint by text

    val criteriaHint by text
    val dueHint by text
    val dueExample by arg("day")

    // --- The due day ---
    val dueInvalid by text
    val dueOpen by text
    val dueWeek by text
    val dueTwoWeeks by text
    val dueMonth by text
    val dueClear by text

    val monthBefore by text
    val monthAfter by text
    val lock by text
    val lockAgain by text

    val lockNote by text

    val goToResult by text
    val backToResult by text

    // --- The grounding of the prediction ---
    val groundsTitle by text
    val groundsNone by text
    val groundUnverified by text
    val groundNotFound by text
    val groundNoPassage by text
    val groundNoText by text
    val groundNotSupported by text
    val groundOther by text
    val groundNotLooked by text
    val removeCitation by text

    val citationPage by args("key", "page")
    val citationPlace by args("key", "place")

    val groundPaste by text
    val groundNoLink by text
    val groundMoved by text
    val groundPage by arg("page")
    val groundJoin by text
    val groundProHint by text
    val groundMore by text
    val groundLess by text
    val groundRemove by text

    val inboxAdded by args("app", "count", "title")

    val inboxMoved by text
    val inboxUndo by text
    val inboxLost by arg("app")
    val inboxPick by text

    val earlierQuote by text
    val addToThis by text
    val earlierDecided by text

    val whichIsPrediction by text
    val noneOfThem by text
    val draftTitle by text
    val draftTitleBy by arg("names")
    val draftBody by text
    val draftConfirm by text
    val lockedAt by arg("time")

    // --- The lock state ---
    val lockedUnchanged by text
    val notLocked by text
    val notLockedJudged by text
    val editedAfterLock by text
    val editedBeforeResult by text
    val editedAfterResult by text
    val editedSomeTime by text
    val lockedAfterResult by text

    val originalAt by arg("time")

    val originalNow by text

    val originalMissing by text
    val dueLine by arg("day")
    val editPrediction by text
    val questionAndGrounds by text

    // --- The results column ---
    val openFigure by text
    val openFigureNamed by arg("name")
    val linkFigure by text
    val linkAnother by text
    val linkNone by text

    val noFigureYet by text
    val resultHint by text
    val triedHint by text
    val write by text
    val edit by text
    val editDone by text
    val editNamed by arg("field")

    val writeNamed by arg("field")

    val showFile by text

    // --- Figure display ---
    val figureDrawing by text
    val figureName by arg("name")
    val figureDataChangedTitle by text
    val figureDataChangedBody by arg("name")
    val figureDrawAgain by text
    val figureShowData by text
    val figureMissing by arg("name")
    val figureNoData by arg("name")
    val figureNewer by arg("name")
    val figureStopped by arg("name")

    // --- Photos ---
    val photo by text
    val photoMissing by arg("name")
    val photoUnreadable by arg("name")

    // --- The judgment panel ---
    val judgeQuestion by text
    val judgmentAsPredicted by text
    val judgmentNotAsPredicted by text
    val judgmentUndecided by text
    val nextContinue by text
    val nextChange by text
    val nextStop by text
    val judgeReason by text
    val nextLine by text
    val whyHint by text
    val judgeNote by text
    val judgedAt by arg("time")
    val judgmentsBefore by text
    val goOn by text
    val laterLine by text
    val goOnNote by text

    // --- Why something was refused ---
    val refusalEmptyPrediction by text

    val refusalDraft by text
    val refusalNeedsPrediction by text
    val refusalChanged by text
    val refusalDraftFigure by text
    val refusalNoFigure by text
    val refusalFrontMatter by text
    val refusalTextBreaks by text

    val refusalReadOnly by text

    val refusalAgain by text

    // --- Conflicting saves ---
    val conflictTitle by text
    val conflictFile by text
    val conflictEmpty by text
    val conflictMine by text
    val conflictTheirs by text
    val conflictBoth by text

    // --- Troubles ---
    val troubleGone by text
    val troublePutBack by text
    val troubleUnreadable by text
    val troubleNewer by text
    val cannotSave by text

    // --- Settings ---
    val settingsTitle by text
    val settingsLanguage by text
    val settingsLanguageSystem by text
    val settingsAppearance by text

    val appearanceSystem by text
    val appearanceLight by text
    val appearanceDark by text
    val settingsFolder by arg("title")
    val settingsFolderNote by text
    val settingsFolderFailed by text
    val settingsShare by text
    val settingsShareNote by text
    val settingsShowRecords by text

    val settingsShowRecordsNote by text

    // --- The family ---
    val familyTitle by text
    val familyFooter by text
    val familyHere by text
    val familyGet by text
    val familyReadName by text
    val familyZoteroLine by text

    val familyMendeleyLine by text

    val familyReadLine by text

    val familyLatexLine by text
    val updateRequiredTitle by text
    val updateRequiredBody by text
    val updateAvailableTitle by text
    val updateAvailableBody by arg("version")
    val updateAction by text
    val updateLater by text

    // --- Dates and times ---

    /**
     * A day in this language's pattern, with the year pattern only when the
     * year is not today's; without a pattern, the locale's own order.
     */
    fun day(day: LocalDate, today: LocalDate): String {
        // The year is shown for any day outside today's calendar year, past or future, even one
        // day across New Year.
        val year = day.year != today.year
        val pattern = if (year) formatDayYear else formatDay
        // An empty pattern in the table means "use the locale". The skeleton asks for the fields,
        // and the locale picks their order and separators.
        val out =
            if (pattern.isNotEmpty()) DateTimeFormatter.ofPattern(pattern, locale)
            else DateTimeFormatter.ofLocalizedPattern(if (year) "yMMMd" else "MMMd").withLocale(locale)
        return out.format(day)
    }

    /** A moment in the system's time zone: its day, then its time of day. */
    fun moment(time: OffsetDateTime, today: LocalDate): String {
        // The instant is moved into the system zone before the day is taken. For example, 23:30 at
        // +00:00 read in a +02:00 zone is 01:30 on the next day, and that next day is what gets
        // compared with today.
        val at = time.atZoneSameInstant(ZoneId.systemDefault())
        val out =
            if (formatTime.isNotEmpty()) DateTimeFormatter.ofPattern(formatTime, locale)
            else DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
        // formatMoment receives the day first and the time second, matching its places "day" and
        // "time".
        return formatMoment(day(at.toLocalDate(), today), out.format(at))
    }

    // --- Messages the core speaks, in this language. ---

    /** Translated, or the key itself when nothing speaks it yet. */
    fun say(message: Message): String = fill(
        said.find(message.key) ?: message.key,
        message.values,
    )

    /** A term, written out in this language; the key itself when there is none. */
    fun word(key: String): String = said.find("word.$key") ?: key

    /** True when this language has said a term, as distinct from echoing it. */
    fun hasWord(key: String): Boolean = said.find("word.$key") != null

    /** True when this language has said a message, as distinct from echoing its key. */
    fun hasWords(message: Message): Boolean = said.find(message.key) != null

    /**
     * Fills a template's values into it.
     *
     * A `[[clause]]` is kept only when every place in it has a value. A place
     * with a value becomes that value; one without becomes the empty string.
     * A place with choices, `{name|a=A|*=B}`, picks the text for the value,
     * then `*`, then the value itself. The result is trimmed.
     */
    internal fun fill(template: String, values: Map<String, Any>): String =
        OPTIONAL.replace(template) { clause ->
            val text = clause.groupValues[1]
            // A clause is kept only when every place in it has a key in values. A clause with no
            // places at all is always kept. The check uses containsKey, and ui() and word() drop
            // null values before this point, so a null-valued place counts as absent.
            if (
                PLACE_OR_CHOICE
                    .findAll(text)
                    .all { values.containsKey(it.groupValues[1]) }
            ) text else ""
        }
            .replace(PLACE_OR_CHOICE) { found ->
                val value = values[found.groupValues[1]] ?: return@replace ""
                // This line is reached only when the value is present. A missing value has already
                // become the empty string.
                val rules = found.groupValues[2]
                if (rules.isEmpty()) {
                    shown(found.groupValues[1], value)
                } else {
                    // "|running=Running|*=Other" becomes {running=Running, *=Other}. When an
                    // option repeats, the last one wins. Option text cannot contain |, { or }.
                    val rules = rules.removePrefix("|").split('|').associate {
                        it.substringBefore('=') to it.substringAfter('=')
                    }
                    // The value is matched by its toString(). A Double 2.0 therefore matches
                    // "2.0", not "2". Exact match comes first, then `*`, then the value as shown.
                    rules[value.toString()] ?: rules["*"] ?: shown(found.groupValues[1], value)
                }
            }
            .trim()

    /** A value as shown: lists joined, numbers plain, plain places escaped for markup. */
    private fun shown(key: String, value: Any): String = when (value) {
        is List<*> -> value.joinToString(listSeparator) { one -> one?.let { shown(key, it) }.orEmpty() }
        is Double -> number(value)
        is Float -> number(value.toDouble())
        is Number -> value.toString()
        is String -> if (key in PLAIN) LabelMarkup.escape(value) else value
        else -> value.toString()
    }

    /** A number in plain notation without trailing zeros; infinities and NaN as they print. */
    fun number(value: Double): String =
        if (Math.abs(value) <= Double.MAX_VALUE) {
            // Going through toString() gives the short decimal, not the exact binary value. For
            // example, 0.1 gives "0.1", 1.50 gives "1.5", 100.0 gives "100", 1e-7 gives
            // "0.0000001", and -0.0 gives "0".
            BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
        } else {
            // Reached for the infinities and for NaN, because the comparison above is false for
            // NaN.
            value.toString()
        }

    /**
     * This is looked up on each use. It comes from this language, else English, else ", ".
     */
    private val listSeparator: String get() = said.find("ui.listSeparator") ?: ", "

    // --- The app's own labels. ---

    /** An app label, with its markup removed. */
    fun ui(key: String, vararg values: Pair<String, Any?>): String =
        com.bradania.bench.plot.text.LabelMarkup.plain(uiMarked(key, *values))

    /** An app label, with its markup kept. Values given as null are left out. */
    fun uiMarked(key: String, vararg values: Pair<String, Any?>): String =
        fill(
            said.find("ui.$key") ?: "ui.$key",
            values
                .mapNotNull { (name, value) -> value?.let { name to it } }
                .toMap(),
        )

    /** A term with its values filled in; the key itself when there is none. */
    fun word(key: String, vararg values: Pair<String, Any?>): String = fill(
        said.find("word.$key") ?: key,
        values.mapNotNull { (name, value) -> value?.let { name to it } }.toMap(),
    )

    /** One label, resolved through this language's table. */
    private fun string(key: String): String =
        table.find(key) ?: error("no string $key")

    /** A label with its `{name}` places filled; places without a value stay as written. */
    private fun filled(key: String, vararg values: Pair<String, String>): String =
        PLACE.replace(string(key)) { match ->
            values.find { it.first == match.groupValues[1] }?.second ?: match.value
        }

    companion object {
        /**
         * Only the label files live directly under this folder. The core's messages are read from
         * texts/said.
         */
        private const val FOLDER = "texts"

        // A `{name}` place in a label.
        private val PLACE = Regex("""\{([a-z]+)}""")

        // A clause in double brackets, printed only when every value in it was given.
        private val OPTIONAL = Regex("""\[\[(.*?)]]""", RegexOption.DOT_MATCHES_ALL)

        // A place, optionally choosing its text by the value:
        // "{status|running=Running|*=Other}".
        private val PLACE_OR_CHOICE = Regex("""\{([a-z0-9_]+)((?:\|[^|{}=]*=[^|{}]*)*)}""")

        // Places whose text values are escaped for label markup.
        private val PLAIN =
            setOf(
                "text",
                "column",
                "file",
                "files",
                "detail",
                "suggestion",
                "key",
                "free",
                "figure",
                "font",
                "asked",
                "used",
                "second",
                "journal",
                "taken",
                "characters",
                "language",
                "part",
                "setting",
                "was",
                "name",
                "fonts",
                "panel",
            )

        /**
         * The lookup runs on every read. Nothing is cached per instance, so each read goes through
         * the table and its English fallback again.
         */
        private val text: ReadOnlyProperty<Texts, String> = ReadOnlyProperty { texts, property ->
            texts.string(property.name)
        }

        /**
         * filled only replaces `{name}` places made of lowercase letters. Choices and
         * `[[clauses]]` in these labels stay as written, and so does any place not given here.
         */
        private fun arg(key: String): ReadOnlyProperty<Texts, (String) -> String> =
            ReadOnlyProperty { texts, property -> { value -> texts.filled(property.name, key to value) } }

        private fun args(
            a: String,
            b: String,
        ): ReadOnlyProperty<Texts, (String, String) -> String> = ReadOnlyProperty { texts, property ->
            { first, second -> texts.filled(property.name, a to first, b to second) }
        }

        private fun args(
            a: String,
            b: String,
            c: String,
        ): ReadOnlyProperty<Texts, (String, String, String) -> String> =
            ReadOnlyProperty { texts, property ->
                { first, second, third -> texts.filled(property.name, a to first, b to second, c to third) }
            }

        /**
         * The count goes in as plain decimal digits, e.g. 3 becomes "3". No grouping and no plural
         * choice is made here.
         */
        private fun number(key: String): ReadOnlyProperty<Texts, (Int) -> String> =
            ReadOnlyProperty { texts, property -> { amount -> texts.filled(property.name, key to amount.toString()) } }

        /**
         * Each table is loaded once per language and then kept for the life of the process. Two
         * threads asking at once may both load it, and the later put wins.
         */
        private val tables = ConcurrentHashMap<AppLanguage, Table>()
        private val saidTables = ConcurrentHashMap<AppLanguage, Table>()

        /** The texts for one language, with its formatting locale. */
        fun of(
            language: AppLanguage,
            preferred: List<String> = emptyList(),
        ) = Texts(
            language,
            AppLanguage.formattingLocale(language, preferred),
            table(language),
            said(language),
        )

        /** The languages whose texts this build ships. */
        val ready: List<AppLanguage> by lazy {
            // A language counts as ready when its label file is on the classpath. Its texts/said
            // file is not checked here, and said() throws when that file is absent.
            AppLanguage.entries.filter { Texts::class.java.classLoader.getResource("$FOLDER/${it.id}.json") != null }
        }

        /**
         * get, then run, then put is used instead of computeIfAbsent. A non-English language calls
         * said(AppLanguage.EN) while its own table is still being built. That would be a recursive
         * update, which ConcurrentHashMap's computeIfAbsent does not allow. The recursion stops at
         * English, whose fallback is null, so the chain is at most one step deep.
         */
        private fun said(language: AppLanguage): Table = saidTables[language] ?: run {
            val bytes =
                (
                    Texts::class.java.classLoader.getResourceAsStream(
                        "texts/said/${language.id}.json",
                    ) ?: error("no messages in ${language.id}")
                    ).use { it.readBytes() }
            // The file must be an object whose "strings" member is an object of primitives.
            // Otherwise the casts below throw. A numeric value is kept as its literal text. Bytes
            // are decoded as UTF-8.
            val objectMap = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
            Table(
                (objectMap["strings"] as JsonObject)
                    .mapValues { (it.value as JsonPrimitive).content },
                fallback = if (language == AppLanguage.EN) null else said(AppLanguage.EN),
            )
        }.also { saidTables[language] = it }

        /**
         * Built the same way as said(), and for the same reason it cannot use computeIfAbsent.
         */
        private fun table(language: AppLanguage): Table = tables[language] ?: run {
            val bytes =
                (
                    Texts::class.java.classLoader.getResourceAsStream(
                        "$FOLDER/${language.id}.json",
                    ) ?: error("no texts in ${language.id}")
                    ).use { it.readBytes() }
            val objectMap =
                Json.parseToJsonElement(
                    bytes.decodeToString(),
                ).jsonObject
            Table(
                (objectMap["strings"] as JsonObject).mapValues { (it.value as JsonPrimitive).content },
                fallback = if (language == AppLanguage.EN) null else table(AppLanguage.EN),
            )
        }.also { tables[language] = it }
    }

    /** One language's strings, falling back to English for keys it lacks. */
    private class Table(val strings: Map<String, String>, val fallback: Table?) {
        /**
         * A key present with an empty string is returned as empty and does not fall through.
         * Because lookup falls back to English, hasWord and hasWords are also true when only
         * English has the key.
         */
        fun find(key: String): String? = strings[key] ?: fallback?.find(key)
    }
}
