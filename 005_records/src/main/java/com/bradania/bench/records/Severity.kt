package com.bradania.bench.records

/** Severity of a finding. */
enum class Severity(val id: String) {
    Error("error"),
    Warning("warning"),
}
