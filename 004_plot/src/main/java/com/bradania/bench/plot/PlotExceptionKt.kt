@file:JvmName("PlotExceptionKt")

package com.bradania.bench.plot

/** Throws a [PlotException] with the given [reason], human-readable [message], and optional context [values]. */
fun fail(reason: PlotException.Reason, message: String, vararg values: Pair<String, Any>): Nothing =
    throw PlotException(reason, message, values = values.associate { (k, v) -> k to v.toString() })
