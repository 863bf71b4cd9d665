package com.bradania.bench.stats

object PermutationDistributions {

    /**
     * توزیعِ مجموعِ زیرمجموعه‌های m‌عضوی از `scores`؛
     * خروجی `[P(S ≤ t), P(S ≥ t)]` است.
     */
    fun subsetSum(scores: IntArray, m: Int, t: Int): DoubleArray {
        val d = scores.sum()
        /** `ways[k]` = «تعداد روش‌های انتخابِ k تا، به‌تفکیکِ مجموعِ امتیازها». */
        val ways = Array(m + 1) { DoubleArray(d + 1) }
        ways[0][0] = 1.0
        var runningSum = 0
        /**
         * سقفِ `k`: با i+1 عنصرِ بررسی‌شده نمی‌توان بیشتر از `min(i+1, m)` انتخاب کرد.
         */
        for (i in scores.indices) {
            val score = scores[i]
            runningSum += score
            // k descends so ways[k-1] still holds counts without score i, and each score is picked
            // at most once.
            for (k in minOf(m, i + 1) downTo 1) {
                val prev = ways[k - 1]
                val curr = ways[k]
                var v = runningSum
                // Starts at runningSum, the largest sum reachable so far. Assumes non-negative
                // scores, matching the d + 1 array size.
                while (v >= score) {
                    curr[v] += prev[v - score]
                    v--
                }
            }
        }
        return tails(ways[m], t)
    }

    /**
     * توزیعِ مجموع روی همهٔ زیرمجموعه‌های `scores`؛
     * خروجی `[P(S ≤ t), P(S ≥ t)]` است.
     */
    fun signFlip(scores: IntArray, t: Int): DoubleArray {
        val d = scores.sum()
        /** `ways[v]` = تعدادِ زیرمجموعه‌هایی که مجموعشان `v` است. */
        val ways = DoubleArray(d + 1)
        ways[0] = 1.0
        var runningSum = 0
        for (score in scores) {
            runningSum += score
            var v = runningSum
            while (v >= score) {
                ways[v] += ways[v - score]
                v--
            }
        }
        return tails(ways, t)
    }

    /**
     * `[P(S ≤ t), P(S ≥ t)]` روی شمارشِ `ways` به‌تفکیکِ مجموع.
     */
    private fun tails(ways: DoubleArray, t: Int): DoubleArray {
        var all = 0.0
        var lower = 0.0
        for (s in ways.indices) {
            all += ways[s]
            if (s <= t) lower += ways[s]
        }
        var upper = 0.0
        for (s in ways.size - 1 downTo 0) {
            if (s < t) break
            upper += ways[s]
        }
        // Both tails include s == t, so they sum past 1. signFlip([1,2], 1) gives sums 0,1,2,3 and
        // returns [0.5, 0.75].
        return doubleArrayOf(lower / all, upper / all)
    }
}
