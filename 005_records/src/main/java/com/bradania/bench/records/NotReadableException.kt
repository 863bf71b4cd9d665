package com.bradania.bench.records

/** A file whose bytes cannot be read as the text or structure it should hold; [kind] says which check found it. */
class NotReadableException(
    message: String,
    val kind: Problem.Kind = Problem.Kind.Check,
) : Exception(message)
