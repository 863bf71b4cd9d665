package com.bradania.bench.records

import java.security.SecureRandom
import java.time.Clock
import java.util.Random

/**
 * UUIDv7 identifiers, with the clock and the randomness injectable.
 *
 * The high 64 bits hold 48 bits of unix milliseconds, the version nibble 7
 * and 12 random bits; the low 64 bits hold the variant bits 0b10 and 62
 * random bits. Printed as 8-4-4-4-12 hex digits.
 */
class UuidV7(
    private val clock: Clock = Clock.systemUTC(),
    private val random: Random = SecureRandom(),
) {
    fun next(): String {
        // Masked to 48 bits so the shift by 16 loses none.
        val millis = clock.millis() and 0xFFFF_FFFF_FFFFL
        val high = (millis shl 16) or 0x7000L or random.nextInt(1 shl 12).toLong()
        // Clearing the top two bits and then setting the sign bit writes the variant 0b10.
        val low = (random.nextLong() and 0x3FFF_FFFF_FFFF_FFFFL) or Long.MIN_VALUE

        val hex = "%016x%016x".format(high, low)
        return listOf(0..7, 8..11, 12..15, 16..19, 20..31).joinToString("-") { hex.substring(it) }
    }
}
