package com.bradania.bench.records

/** The t-test variant: Welch's (unequal variances) or Student's (equal variances). */
enum class TTestVariant(override val id: String) : Choice {
    Welch("welch", ),
    Student("student", ),
}
