package com.bradania.bench.scripts

/** Orders map entries by their keys. */
class PythonScriptLinesComparator : Comparator<Map.Entry<String, *>> {
    /**
     * Compares keys only, in natural string order, so entries with equal keys compare equal
     * whatever their values.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key, b.key)
}
