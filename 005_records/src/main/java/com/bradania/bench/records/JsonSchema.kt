/*
 * Evaluates JSON Schema documents against plain Kotlin values (null, String, Boolean, numbers,
 * List, Map) and turns the results into problem reports. A schema is parsed once, either from text
 * or lazily from a packaged resource, and its keywords are checked against a fixed supported set
 * before any value is evaluated. Each call to violations walks the value and the schema together,
 * collecting Violation records that carry the path to the failing value. same and compareNumbers
 * give value equality and ordering across Long, Double and BigInteger. The ProblemList extensions
 * sort those violations into errors and warn about keys the schema does not declare.
 */
package com.bradania.bench.records

import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Instances come only from parse, through the companion's lazy properties or direct calls, so
 * every root has passed checkKeywords before use.
 */
class JsonSchema private constructor(private val root: JsonObject) {

    /**
     * Caches compiled regexes by their source text for this schema instance, so repeated checks do
     * not recompile; the concurrent map lets several threads evaluate the same schema.
     */
    private val patterns = ConcurrentHashMap<String, Pattern>()

    companion object {
        /** The keywords the evaluator understands; checkKeywords rejects a schema
         *  that uses any other. */
        private val PLAIN = setOf(
            "\$schema", "\$id", "title", "description", "\$ref", "type", "const",
            "enum", "pattern", "minLength", "maxLength", "required", "minProperties",
            "dependentRequired", "minItems", "maxItems", "uniqueItems", "minimum",
            "maximum", "exclusiveMinimum", "exclusiveMaximum",
        )
        // Keywords whose value is a single subschema, which checkKeywords descends into.
        private val SCHEMA = setOf(
            "if", "then", "else", "not", "items", "additionalProperties", "propertyNames",
        )
        // Keywords whose value is an array of subschemas.
        private val SCHEMAS = setOf("allOf", "oneOf")
        // Keywords whose value is an object mapping names to subschemas.
        private val NAMED_SCHEMAS = setOf("properties", "\$defs")

        // Each schema is loaded on its first access, so a parse error or an unknown keyword in a
        // packaged schema surfaces there rather than at startup.
        val folder: JsonSchema by lazy { packed("folder-v1") }
        val record: JsonSchema by lazy { packed("record-v2") }
        val history: JsonSchema by lazy { packed("history-v1") }
        val recipe: JsonSchema by lazy { packed("recipe-v1") }

        private fun packed(name: String) =
            parse(resourceText("schema/$name.schema.json"))

        fun parse(text: String) = JsonSchema(Json.parseToJsonElement(text).jsonObject)

        // Throws if the rule is not a primitive or its text is not a plain integer, so "2.0" as a
        // length limit fails here.
        private fun int(rule: JsonElement) = (rule as JsonPrimitive).content.toInt()

        /** Whether a converted value matches one of JSON Schema's type names. */
        private fun isType(value: Any?, type: String) = when (type) {
            "string" -> value is String
            "object" -> value is Map<*, *>
            "array" -> value is List<*>
            "boolean" -> value is Boolean
            "null" -> value == null
            "number" -> value is Number
            "integer" -> value is Long || value is BigInteger ||
                value is Double && abs(value) <= Double.MAX_VALUE && value % 1.0 == 0.0
            else -> error("type $type")
        }

        /** Converts a JSON element into plain values: null, String, Boolean,
         *  Long or Double, List and Map. */
        private fun valueOf(json: JsonElement): Any? = when (json) {
            // JsonNull is itself a JsonPrimitive, so it must be matched before the primitive
            // branch.
            JsonNull -> null
            is JsonPrimitive -> when {
                // Checked before booleans so the quoted string "true" stays a String.
                json.isString -> json.content
                json.booleanOrNull != null -> json.booleanOrNull      // JSON tokens: true / false
                else -> json.content.toLongOrNull() ?: json.content.toDouble()
            }
            is JsonArray -> json.map(::valueOf)
            is JsonObject -> json.mapValues { valueOf(it.value) }
        }
    }

    /**
     * Rejects unsupported keywords at construction, so the evaluator never silently ignores a rule
     * it does not implement.
     */
    init {
        checkKeywords(root)
    }

    /**
     * Walks every nested subschema, including then/else branches and the entries under properties
     * and $defs; a subschema that is not a JSON object makes jsonObject throw.
     */
    private fun checkKeywords(schema: JsonObject) {
        for ((key, value) in schema) {
            when (key) {
                in PLAIN -> {}
                in SCHEMA -> checkKeywords(value.jsonObject)
                in SCHEMAS -> {
                    for (item in value as JsonArray) checkKeywords(item.jsonObject)
                }
                in NAMED_SCHEMAS -> {
                    for (sub in value.jsonObject.values) checkKeywords(sub.jsonObject)
                }
                else -> error("the schema uses $key, which JsonSchema does not know")
            }
        }
    }

    /** The property names declared at the top level of the schema. */
    val knownKeys: Set<String> = root.getValue("properties").jsonObject.keys

    /** The declared properties of a `$defs` entry, if it has any. */
    fun knownKeys(part: String): Set<String>? =
        (root["\$defs"] as? JsonObject)?.get(part)?.jsonObject?.get("properties")?.jsonObject?.let {
            it.keys
        }

    /** The property names declared by the schema reached by following [path]
     *  through `properties` (falling back to `additionalProperties`) and `$ref`s,
     *  or `null` where that schema declares none. */
    fun keysAt(path: List<String>): List<String>? {
        // Steps one path segment at a time, replacing the current schema with the matching child
        // schema.
        var schema: JsonObject? = root
        for (part in path) {
            val node = schema ?: return null
            // A named property wins; additionalProperties is the fallback, so a map with free-form
            // keys still leads to its value schema. Example: for path ["a"] with no "a" under
            // properties, the additionalProperties schema is used.
            val sub = ((node["properties"] as? JsonObject)?.get(part)
                ?: node["additionalProperties"])?.jsonObject ?: return null
            // A $ref is followed once per step, and resolve throws if the $defs entry is missing.
            schema = (sub["\$ref"] as? JsonPrimitive)?.let { resolve(it.content) } ?: sub
        }
        // Null when the schema reached at the end declares no properties object.
        return (schema?.get("properties") as? JsonObject)?.keys?.toList()
    }

    /**
     * One failed keyword at one location; messages are already formatted for display.
     */
    class Violation(
        /** Property names and list indices leading to the failing value. */
        val path: List<Any>,
        val keyword: String,
        val message: String,
    )

    /**
     * An empty result means the value is valid. Errors appear in the order the schema's keywords
     * are visited.
     */
    fun violations(value: Any?): List<Violation> {
        val errors = mutableListOf<Violation>()
        check(value, root, emptyList(), errors)
        return errors
    }

    /* ------------------------------------------------------------------ */

    private fun check(value: Any?, schema: JsonObject, path: List<Any>, errors: MutableList<Violation>) {
        // Every failure is recorded at the path of the value currently being checked.
        fun fail(keyword: String, message: String) {
            errors.add(Violation(path, keyword, message))
        }

        // Keywords are visited in the schema's own key order. Keys not matched below, such as
        // title, $defs, then and else, are skipped; then and else run only through "if".
        for ((key, rule) in schema) {
            when (key) {
                "type" -> {
                    // An array of type names is a union, so the value passes if any one name fits.
                    val allowed = if (rule is JsonArray) rule.map { (it as JsonPrimitive).content }
                                  else listOf((rule as JsonPrimitive).content)
                    if (allowed.none { isType(value, it) })
                        fail(key, "${pythonRepr(value)} is no ${allowed.joinToString(" or ")}")
                }

                "enum" -> {
                    // Matching goes through same, so an enum entry 1 accepts the value 1.0.
                    val allowed = (rule as JsonArray).map { valueOf(it) }
                    if (allowed.none { same(value, it) })
                        fail(key, "${pythonRepr(value)} is none of ${pythonRepr(allowed)}")
                }

                "const" -> {
                    val allowed = valueOf(rule)
                    if (!same(value, allowed)) fail(key, "${pythonRepr(allowed)} was expected")
                }

                "\$ref" -> check(value, resolve((rule as JsonPrimitive).content), path, errors)

                "allOf" -> for (sub in rule as JsonArray)
                    // Each allOf branch reports its own errors at the same path, merged into one
                    // list.
                    check(value, sub.jsonObject, path, errors)

                "oneOf" -> {
                    // Branch errors are discarded; only the count matters. A value fitting two
                    // branches gives one error, "fits 2 of the allowed shapes, not one".
                    val matches = (rule as JsonArray).count { isValid(value, it.jsonObject) }
                    if (matches != 1)
                        fail(key, "${pythonRepr(value)} fits $matches of the allowed shapes, not one")
                }

                "not" -> if (isValid(value, rule.jsonObject))
                    fail(key, "${pythonRepr(value)} is not allowed here")

                "if" -> {
                    // The if schema never reports errors itself. It only picks which branch to
                    // apply, and a missing branch means no further check.
                    val branch = if (isValid(value, rule.jsonObject)) schema["then"] else schema["else"]
                    if (branch != null) check(value, branch.jsonObject, path, errors)
                }

                /* ---- strings ---- */
                "minLength", "maxLength", "pattern" -> if (value is String) when (key) {
                    "minLength" -> if (value.codePointCount(0, value.length) < int(rule))
                        // Lengths count code points, so a character outside the Basic Multilingual
                        // Plane, stored as a surrogate pair, counts as one.
                        fail(key, "${pythonRepr(value)} is too short")
                    "maxLength" -> if (value.codePointCount(0, value.length) > int(rule))
                        fail(key, "${pythonRepr(value)} is too long")
                    else -> {
                        val source = (rule as JsonPrimitive).content
                        // UNIX_LINES makes only \n a line terminator for ., ^ and $.
                        val pattern = patterns.getOrPut(source) { Pattern.compile(source, Pattern.UNIX_LINES) }
                        // find is unanchored, so the pattern may match anywhere in the string
                        // unless it uses ^ or $ itself.
                        if (!pattern.matcher(value).find())
                            fail(key, "${pythonRepr(value)} does not match $pattern")
                    }
                }

                /* ---- objects ---- */
                "properties", "required", "minProperties", "dependentRequired",
                "additionalProperties", "propertyNames" -> if (value is Map<*, *>) {
                    // Keys are treated as Any? because the incoming map is not typed.
                    @Suppress("UNCHECKED_CAST")
                    val mapping = value as Map<Any?, Any?>
                    when (key) {
                        "required" -> for (name in (rule as JsonArray)
                                .map { (it as JsonPrimitive).content }
                                .filter { it !in mapping })
                            // Each missing required name gets its own violation.
                            fail(key, "$name is missing")
                        "properties" -> for ((name, sub) in rule.jsonObject)
                            if (name in mapping)
                                // Only properties present in the value are checked; absence is
                                // left to required. The path grows by the property name.
                                check(mapping[name], sub.jsonObject, path + name, errors)
                        "minProperties" -> if (mapping.size < int(rule))
                            fail(key, "${pythonRepr(value)} has too few entries")
                        "dependentRequired" -> for ((trigger, needed) in rule.jsonObject)
                            if (trigger in mapping) for (name in (needed as JsonArray)
                                    .map { (it as JsonPrimitive).content }
                                    .filter { it !in mapping })
                                fail(key, "$trigger needs $name")
                        "propertyNames" -> for (name in mapping.keys)
                            // Each key is checked as a string value, but errors are reported at
                            // the object's path, not at a path under the key.
                            check(name, rule.jsonObject, path, errors)
                        else -> {
                            // Only the properties keyword in this same schema object counts as
                            // declared; names declared through allOf or $ref are still treated as
                            // additional.
                            val named = schema["properties"]?.jsonObject?.keys ?: emptySet<String>()
                            for (name in mapping.keys.filter { it !in named })
                                check(mapping[name], rule.jsonObject, path + name!!, errors)
                        }
                    }
                }

                /* ---- arrays ---- */
                "items", "minItems", "maxItems", "uniqueItems" -> if (value is List<*>) when (key) {
                    "minItems" -> if (value.size < int(rule))
                        fail(key, "${pythonRepr(value)} has too few items")
                    "maxItems" -> if (value.size > int(rule))
                        fail(key, "${pythonRepr(value)} has too many items")
                    "uniqueItems" -> if ((rule as JsonPrimitive).booleanOrNull == true && value.indices.any { i ->
                            (0 until i).any { j -> same(value[i], value[j]) } })
                        fail(key, "${pythonRepr(value)} has an item twice")
                    else -> value.forEachIndexed { i, item ->
                        check(item, rule.jsonObject, path + i, errors)
                    }
                }

                /* ---- numbers ---- */
                "minimum", "maximum", "exclusiveMinimum", "exclusiveMaximum" ->
                    if (value is Number) {
                        // The limit is parsed from its JSON text as a BigDecimal, so it keeps its
                        // exact decimal value.
                        fun limit() = BigDecimal((rule as JsonPrimitive).content)
                        val out = when (key) {
                            "minimum" -> compareNumbers(value, limit()) < 0
                            "maximum" -> compareNumbers(value, limit()) > 0
                            "exclusiveMinimum" -> compareNumbers(value, limit()) <= 0
                            else -> compareNumbers(value, limit()) >= 0
                        } && !(value is Double && value.isNaN())
                        // A NaN value never fails a bound because of the guard above, even though
                        // Double.compareTo would rank it above every number.
                        if (out) fail(key, "${pythonRepr(value)} is out of range ($rule)")
                    }
            }
        }
    }

    /**
     * Evaluates into a scratch list that is thrown away, so paths do not matter here.
     */
    private fun isValid(value: Any?, schema: JsonObject): Boolean {
        val errors = mutableListOf<Violation>()
        check(value, schema, emptyList(), errors)
        return errors.isEmpty()
    }

    /**
     * Only refs of the form #/$defs/name are supported; a missing $defs section or entry makes
     * getValue throw.
     */
    private fun resolve(ref: String): JsonObject =
        root.getValue("\$defs").jsonObject.getValue(ref.removePrefix("#/\$defs/")).jsonObject
}


/**
 * Numbers compare by value across types, so 2L equals 2.0. NaN equals nothing, including itself.
 * Lists compare item by item in order, and maps need equal key sets and equal values per key.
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
 * Infinite or NaN doubles cannot become BigDecimal, so any such operand makes the comparison use
 * Double ordering. Otherwise both sides are compared exactly, so Long 9007199254740993 sorts above
 * the Double 9007199254740992.0.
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
 * A Double becomes its exact binary value, not its shortest decimal form.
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
    // Sorting by path keeps the report order stable regardless of schema key order.
    for (violation in
        schema.violations(value).sortedWith { a, b -> comparePaths(a.path, b.path) }) {
        // For example, ["items", 2, "name"] gives "items/2/name". An empty path keeps its empty
        // form in the stored path but reads "(top)" in the message.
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
 * List indices compare numerically, so 2 sorts before 10. Any other pair compares as strings with
 * byCodePoint. When one path is a prefix of the other, the shorter path sorts first.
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
    // Only the top level is compared with the root schema's declared properties; each key not
    // declared there gets one warning, with a hint when Near.name returns a suggestion.
    for (key in value.keys.filter { it !in schema.knownKeys }) {
        warn("key not in the format: $key", Near.name(key, schema.knownKeys)?.let { "did you mean $it?" })
    }
    for (part in parts) {
        // A part is checked only when its $defs entry declares properties and the value holds a
        // map under that same key.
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
