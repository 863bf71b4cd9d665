package com.bradania.bench.desktop.state

import java.nio.file.Path

/** Why a place cannot be opened as a study. */
data class OpenProblem(val kind: Kind, val path: Path) {
    /**
     * Each kind is paired with the path that could not be opened.
     */
    enum class Kind { Missing, NoStudy, CannotRead, CannotWrite, }
}
