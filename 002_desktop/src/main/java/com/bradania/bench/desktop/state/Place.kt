package com.bradania.bench.desktop.state

/**
 * Where the desktop is.
 *
 * What a place came from is kept in the place: a form keeps where it was opened from.
 */
sealed interface Place {
    /** Where a study begins. [problem] keeps what went wrong opening one, if anything. */
    data class Start(val problem: OpenProblem? = null) : Place

    /** “New study.” [from] is the place it was opened from. */
    data class NewStudy(val form: NewStudyForm, val from: Place) : Place

    /** An open study. */
    data class Open(val study: Study) : Place
}
