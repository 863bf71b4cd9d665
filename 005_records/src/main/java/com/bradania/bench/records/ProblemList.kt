/*
 * Collects problems for one file in the order they are added; errors default to the check kind,
 * warnings always use it, and unreadable files keep the exception's kind.
 */
package com.bradania.bench.records

class ProblemList(val file: String) {
    val all = mutableListOf<Problem>()
    fun error(message: String, kind: Problem.Kind = Problem.Kind.Check) {
        all += Problem(Severity.Error, file, kind, message)
    }

    fun warn(message: String, hint: String? = null) {
        all += Problem(Severity.Warning, file, Problem.Kind.Check, message, hint = hint)
    }

    fun unreadable(e: NotReadableException) = error(e.message!!, e.kind)
}
