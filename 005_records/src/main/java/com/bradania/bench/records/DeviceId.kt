package com.bradania.bench.records

import java.security.SecureRandom
import java.util.Random

/**
 * A random device id of eight hex characters.
 */
object DeviceId {
    internal val SHAPE = Regex("[0-9a-f]{8}")

    /**
     * Negative ints print as their unsigned bits, zero-padded to eight characters, so the result
     * always matches SHAPE.
     */
    fun draw(random: Random = SecureRandom()): String = "%08x".format(random.nextInt())
}
