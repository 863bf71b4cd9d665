package com.bradania.bench.records

/** The problems found in a folder, split by severity, with the file hashes. */
data class FolderReport(
  val problems: List<Problem>,
  val hashes: List<FileHash>,
) {
  /**
   * Filtered again on every read, keeping the order of problems.
   */
  val errors: List<Problem> get() = problems.filter { it.severity == Severity.Error }
  val warnings: List<Problem> get() = problems.filter { it.severity == Severity.Warning }
}
