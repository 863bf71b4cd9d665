package com.bradania.bench.stats

/**
 * Checks that [pairs] can be compared; throws [IllegalArgumentException] on no pair,
 * a pair that names a group that is not in [groups], a pair that compares a group
 * with itself, or a pair there twice.
 */
fun <T> checkPairs(pairs: List<Pair<T, T>>, groups: Set<T>) {
    require(pairs.isNotEmpty()) { "no pair to compare" }
    for ((a, b) in pairs) {
        require(a in groups && b in groups) { "a pair ($a, $b) names a group that is not there" }
        require(a != b) { "a pair ($a, $b) compares a group with itself" }
    }
    // Each pair becomes an unordered set, so (a, b) and (b, a) count as the same pair and are
    // rejected.
    require(pairs.map { setOf(it.first, it.second) }.toSet().size == pairs.size) { "a pair is there twice" }
}
