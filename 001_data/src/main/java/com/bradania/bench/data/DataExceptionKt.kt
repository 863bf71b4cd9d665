@file:JvmName("DataExceptionKt")

package com.bradania.bench.data

/** Throws a [DataException] with the given reason, detail and cause. */
fun fail(reason: DataException.Reason, detail: String = reason.id, cause: Throwable? = null): Nothing =
    throw DataException(reason, detail, cause)
