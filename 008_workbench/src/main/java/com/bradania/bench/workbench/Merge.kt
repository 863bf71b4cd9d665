package com.bradania.bench.workbench

import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.RecipeWriter
import com.bradania.bench.records.RecordException

/** Three-way merge of a recipe: what we changed (mine) vs what the other
 *  side has (theirs), against what was checked out (base). */
object Merge {

    /** A single change: set path (or remove if value == null) */
    class Change(val path: List<String>, val value: Any?)

    /** Walk two maps and list all leaf differences, with paths below `at`.
     *  Keys that exist in both with the same value give no change. */
    fun changes(from: Map<*, *>, to: Map<*, *>, at: List<String> = emptyList()): List<Change> {
        val out = mutableListOf<Change>()
        /**
         * Uses the union of keys, so a key only in `from` yields a Change with value null, which
         * is a removal.
         */
        for (key in (from.keys + to.keys)) {
            val a = from[key]
            val b = to[key]
            val path = at + key.toString()
            val c = when {
                // Both exist and are the same → no change
                from.containsKey(key) && to.containsKey(key) && isSame(a, b) -> emptyList()
                // Recurse into maps only if new value is non-empty;
                // an empty map is set as a whole
                a is Map<*, *> && b is Map<*, *> && b.isNotEmpty() -> changes(a, b, path)
                else -> listOf(Change(path, b))
            }
            out += c
        }
        return out
    }

    /** Handle numeric type differences (Int vs Double) */
    private fun isSame(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    /** Apply my changes since base onto theirs. Returns mine when there is
     *  no base, theirs has no recipe, or the edit fails. */
    fun onto(writer: RecipeWriter, base: FigureFile?, mine: FigureFile, theirs: FigureFile): FigureFile {
        if (base == null || theirs.recipe == null) {
            return mine
        }
        return try {
            writer.edited(theirs) {
                val diff = changes(base.values, mine.values, emptyList())
                for (change in diff) {
                    if (change.value == null) {
                        remove(*change.path.toTypedArray())
                    } else {
                        set(*change.path.toTypedArray(), to = change.value)
                    }
                }
            }
        } catch (e: RecordException) {
            // Any RecordException drops theirs entirely and returns mine unchanged.
            mine
        }
    }

    /** The resolver's picture: which paths changed on both sides (a real
     *  conflict) and which changed only on theirs. */
    class Both(base: FigureFile?, mine: FigureFile, theirs: FigureFile) {
        /**
         * With no base, every key in each side counts as a change.
         */
        private val my = changes(base?.values ?: emptyMap<String, Any?>(), mine.values, emptyList())
        private val their = changes(base?.values ?: emptyMap<String, Any?>(), theirs.values, emptyList())

        /** Paths where my change overlaps a differing change of theirs */
        val byBoth: List<String> =
            my.filter { i -> their.any { t ->
                touches(i, t) && (i.path != t.path || !isSame(i.value, t.value))
            }}.map { it.path.joinToString(".") }

        /** Paths changed on theirs but not on mine */
        val byThem: List<String> =
            their.filter { t -> my.none { touches(it, t) }}
                .map { it.path.joinToString(".") }

        /** True when one path is a prefix of the other */
        private fun touches(a: Change, b: Change): Boolean =
            a.path.zip(b.path).all { (x, y) -> x == y }
    }
}
