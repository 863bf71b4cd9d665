/*
 * Models a parsed YAML tree whose nodes each keep start and end positions; mappings and sequences
 * build their plain value recursively from their children's values, so reading value on the root
 * yields nested maps, lists and scalar values.
 */
package com.bradania.bench.records

import kotlin.math.max

sealed class YamlNode private constructor(val start: Int, val end: Int) {

    abstract val value: Any?

    class Entry(val key: String, val keyStart: Int, val keyEnd: Int, val node: YamlNode) {
        // Takes whichever ends later, the key or its value node.
        val end: Int get() = max(keyEnd, node.end)
    }

    class Mapping(val entries: List<Entry>, val isFlow: Boolean, start: Int, end: Int) : YamlNode(start, end) {
        /**
         * With duplicate keys this map keeps the last value, while get below returns the first
         * matching entry.
         */
        override val value: Map<String, Any?> = entries.associate { it.key to it.node.value }
        operator fun get(key: String): Entry? = entries.firstOrNull { it.key == key }
    }

    class Sequence(val items: List<YamlNode>, val isFlow: Boolean, start: Int, end: Int) : YamlNode(start, end) {
        override val value: List<Any?> = items.map { it.value }
    }

    class Scalar(
        override val value: Any?,
        start: Int,
        end: Int,
        private val empty: Boolean,
        private val block: Boolean,
    ) : YamlNode(start, end) {
        fun isEmpty() = empty
        fun isBlock() = block
    }
}
