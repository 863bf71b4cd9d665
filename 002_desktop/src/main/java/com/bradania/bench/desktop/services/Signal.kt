/*
 * Lists every usage signal with the parameter names it may carry and the fixed values each may
 * take. The value sets come from record enums (judgments, next steps, figure kinds, sections) or
 * from the shared sets BOOLEAN, TESTS, READERS and FAMILY_APPS. A sender can check a parameter
 * name and value against parameters before sending, and entries without a map carry no parameters.
 */
package com.bradania.bench.desktop.services

import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import com.bradania.bench.records.SectionKey

/** Each usage signal: its [type] as sent, and the [parameters] it carries with the values each may take. */
enum class Signal(val type: String, val parameters: Map<String, Set<String>> = emptyMap()) {
    Launched("launched"),
    /**
     * figureFirst is one of four fixed ways a study may be created.
     */
    StudyCreated("studyCreated", mapOf("way" to setOf("folder", "sample", "new", "figureFirst"))),
    PredictionLocked("predictionLocked", mapOf("result" to BOOLEAN)),
    ResultLinked("resultLinked", mapOf("locked" to BOOLEAN, "from" to setOf("figure", "record"))),
    /**
     * next takes the NextStep ids plus "none" for a judgment with no next step.
     */
    Judged(
        "judged",
        mapOf(
            "judgment" to Judgment.entries.map { it.id }.toSet(),
            "next" to NextStep.entries.map { it.id }.toSet() + "none",
            "locked" to BOOLEAN,
        ),
    ),
    FigureCreated(
        "figureCreated",
        mapOf(
            "kind" to FigureKind.entries.map { it.id }.toSet(),
            "source" to setOf("paste", "csv", "tsv", "txt", "xlsx", "other", "panels"),
        ),
    ),
    /**
     * test takes the TestName ids plus the two fit names, through TESTS.
     */
    TestChosen("testChosen", mapOf("test" to TESTS, "kind" to FigureKind.entries.map { it.id }.toSet())),
    DataAccepted("dataAccepted"),
    /**
     * Each export part is a true/false flag, and right takes one of three fixed values.
     */
    Exported(
        "exported",
        mapOf(
            "right" to setOf("pro", "freeAgain", "free"),
            "vector" to BOOLEAN,
            "raster" to BOOLEAN,
            "scripts" to BOOLEAN,
            "sourceData" to BOOLEAN,
            "journal" to BOOLEAN,
            "panels" to BOOLEAN,
        ),
    ),
    ProShown("proShown", mapOf("reason" to setOf("export", "grounds"))),
    GroundAdded(
        "groundAdded",
        mapOf(
            "via" to setOf("inbox", "paste", "button"),
            "edition" to READERS,
            "section" to SectionKey.entries.map { it.id }.toSet(),
        ),
    ),
    /**
     * The result values are fixed ids written in snake_case, unlike the camelCase type names.
     */
    GroundBound("groundBound", mapOf("result" to setOf("found", "no_passage", "not_found", "no_text"), "edition" to READERS)),
    GroundRemoved("groundRemoved", mapOf("state" to setOf("bound", "unverified", "unlooked"))),
    UpdateShown("updateShown", mapOf("kind" to setOf("required", "recommended"))),
    /**
     * FAMILY_APPS holds seven ids, the three readers among them.
     */
    FamilyOpened("familyOpened", mapOf("app" to FAMILY_APPS)),
}
