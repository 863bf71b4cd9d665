package com.bradania.bench.plot.figure

/** Deterministic jitter: a point's horizontal offset is `(2u - 1) * limit`, with `u` drawn from a
 *  SplitMix64 seeded by `seed xor fnv1a(key)`. */
internal object Jitter {
    fun place(key: String, count: Int, seed: Long, limit: Double): Placed {
        // Same key and seed, same offsets.
        val rng = SplitMix64(seed xor fnv1a(key))
        val offsets = List(count) { (2.0 * rng.nextDouble() - 1.0) * limit }
        return Placed(offsets, false)
    }

    /** FNV-1a 64-bit over the key's UTF-8 bytes (wraparound). */
    private fun fnv1a(s: String): Long {
        var h = -0x340d631b7bdddcdbL // 0xcbf29ce484222325
        // Masking with 0xFF stops bytes above 0x7F sign-extending; the multiply wraps modulo 2^64.
        for (b in s.encodeToByteArray()) h = (h xor (b.toLong() and 0xFF)) * 0x100000001b3L
        return h
    }
}
