package com.bradania.bench.stats

/**
 * One group's values after screening. [excluded] is the count of values removed.
 */
internal data class Cleaned(val values: DoubleArray, val excluded: Int) {
    /**
     * Arrays compare by identity in a data class, so equality and hash use array contents.
     */
    override fun equals(other: Any?): Boolean =
        other is Cleaned && excluded == other.excluded && values.contentEquals(other.values)

    override fun hashCode(): Int = 31 * values.contentHashCode() + excluded

    override fun toString(): String = "Cleaned(values=${values.contentToString()}, excluded=$excluded)"
}
