package com.bradania.bench.records

import java.math.BigDecimal
import java.math.BigInteger
import kotlin.math.abs

/**
 * Numbers are equal by value, so 1, 1L and 1.0 are the same. NaN is never the same as anything,
 * itself included.
 */
internal fun same(a: Any?, b: Any?): Boolean =
    when {
        a is Number && b is Number ->
            !isNaN(a) && !isNaN(b) && compareNumbers(a, b) == 0
        a is List<*> && b is List<*> ->
            a.size == b.size && a.indices.all { same(a[it], b[it]) }
        a is Map<*, *> && b is Map<*, *> ->
            a.keys == b.keys && a.keys.all { same(a[it], b[it]) }
        else -> a == b
    }

private fun isNaN(value: Number): Boolean = value is Double && value.isNaN()

/**
 * A NaN or infinite Double cannot become a BigDecimal, so those cases compare as doubles.
 * Otherwise values compare exactly, so a huge Long is not rounded.
 */
internal fun compareNumbers(a: Number, b: Number): Int =
    if (
        (a is Double && !(abs(a.toDouble()) <= Double.MAX_VALUE)) ||
            (b is Double && !(abs(b.toDouble()) <= Double.MAX_VALUE))
    ) {
        a.toDouble().compareTo(b.toDouble())
    } else {
        exact(a).compareTo(exact(b))
    }

/**
 * BigDecimal(Double) keeps the exact binary value, so 0.1 here is not BigDecimal("0.1"). Other
 * types go through toLong.
 */
private fun exact(value: Number): BigDecimal =
    when (value) {
        is BigDecimal -> value
        is BigInteger -> BigDecimal(value)
        is Double -> BigDecimal(value)
        else -> BigDecimal(value.toLong())
    }

/** Adds one error per schema violation, ordered by path. */
internal fun ProblemList.schema(value: Any?, schema: JsonSchema) {
    // Sorting makes the output order stable, whatever order the schema reports in.
    for (violation in
        schema.violations(value).sortedWith { a, b -> comparePaths(a.path, b.path) }) {
        val path = violation.path.joinToString("/")
        all.add(
            Problem(
                Severity.Error,
                file,
                Problem.Kind.Schema,
                "${path.ifEmpty { "(top)" }}: ${violation.message}",
                path,
                violation.keyword,
            )
        )
    }
}

/**
 * Two Int parts compare numerically, so index 2 sorts before 10. Other parts compare as strings by
 * code point. A path sorts before any longer path it is a prefix of.
 */
private fun comparePaths(a: List<Any>, b: List<Any>): Int {
    for (index in 0 until minOf(a.size, b.size)) {
        val x = a[index]
        val y = b[index]
        val order =
            if (x is Int && y is Int) {
                x.compareTo(y)
            } else {
                byCodePoint.compare(x.toString(), y.toString())
            }
        if (order != 0) return order
    }
    return a.size.compareTo(b.size)
}

/** Warns about keys the format does not know, suggesting a near known name. */
internal fun ProblemList.unknownKeys(
    value: Map<String, Any?>,
    schema: JsonSchema,
    parts: List<String> = emptyList(),
) {
    for (key in value.keys.filter { it !in schema.knownKeys }) {
        warn("key not in the format: $key", Near.name(key, schema.knownKeys)?.let { "did you mean $it?" })
    }
    for (part in parts) {
        // A part is skipped when the schema knows no keys for it or its value is not an object.
        val known = schema.knownKeys(part) ?: continue
        val nested = value[part] as? Map<*, *> ?: continue
        for (key in nested.keys.filter { it !in known }) {
            warn(
                "key not in the format: $part.$key",
                Near.name(key.toString(), known)?.let { "did you mean $part.$it?" },
            )
        }
    }
}
