package com.bradania.bench.records

/** A line that is empty, or spaces and tabs alone. */
internal fun String.isBlankLine(): Boolean = all { it == ' ' || it == '\t' }

@JvmName("isBlankLineOf")
internal fun isBlankLine(line: String): Boolean = line.isBlankLine()

/**
 * Only a number can be newer; a string or a missing version never is.
 */
internal fun isNewer(version: Any?, known: Int): Boolean =
  version is Number && compareNumbers(version, known.toLong()) > 0

internal fun ProblemList.newer(version: Any?, known: Int) {
  warn("version ${pythonStr(version)} is newer than $known, the one known here: not checked")
}
