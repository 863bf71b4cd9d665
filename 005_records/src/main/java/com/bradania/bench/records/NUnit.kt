/*
 * Describes a counting unit: either one of seven listed units with stored English and Japanese
 * wording, or free written text. words chooses the wording by language tag, and isRepeatedMeasure
 * is true only for Cells and TechnicalReplicates and is never true for written text.
 */
package com.bradania.bench.records

sealed interface NUnit {
    fun words(language: String): String
    val isRepeatedMeasure: Boolean

    enum class Listed(
        override val id: String,
        private val en: String,
        private val ja: String,
    ) : Choice, NUnit {
        IndependentExperiments("independent_experiments", "independent experiments", "独立した実験"),
        BiologicalReplicates("biological_replicates", "biological replicates", "生物学的反復"),
        Animals("animals", "animals", "動物の個体"),
        Patients("patients", "patients", "患者"),
        Participants("participants", "participants", "参加者"),
        Cells("cells", "cells", "細胞"),
        TechnicalReplicates("technical_replicates", "technical replicates", "技術的反復");

        /**
         * Only the primary subtag counts, without regard to case: "JA-jp" gives Japanese, and any
         * other tag, including an empty one, gives English.
         */
        override fun words(language: String): String =
            if (language.lowercase().substringBefore('-') == "ja") ja else en

        override val isRepeatedMeasure: Boolean
            get() = this == Cells || this == TechnicalReplicates
    }

    data class Written(val text: String) : NUnit {
        override fun words(language: String): String = text
        override val isRepeatedMeasure: Boolean
            get() = false
    }
}
