package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scale.AxisTicks
import com.bradania.bench.plot.scale.ScaleKind
import com.bradania.bench.plot.scene.Rect

/**
 * A built panel's reading of where its data sits on the page.
 *
 * Two geometries share it. One groups its data into columns across the panel; the
 * other puts a continuous value axis across it. Both read their values against the
 * y axis.
 */
internal class PlotLayout(
    /** The rectangle the data plots into. */
    val plot: Rect,
    /** The ticks and scale of the y axis. */
    val ticks: AxisTicks,
    private val across: Across,
) {
    /** What runs across the panel: grouped columns or a continuous value axis. */
    sealed interface Across

    /** The grouped shape: the slots the categories sit in, the columns in each slot and
     * how much of a slot they fill. */
    class Columns(val slots: Int, val perSlot: Int, val filled: Double) : Across

    /** The continuous shape: the strip standing for zero and its x scale. */
    class Values(
        val ticks: AxisTicks,
        /** The strip standing for zero, left of the values. */
        val zeroRoom: Double,
        /** The pad between the zero strip and the values. */
        val gap: Double,
        /** Further room left before the scale begins. */
        val lead: Double,
    ) : Across

    /** The vertical position of [value]. */
    fun y(value: Double): Double = ticks.scale.position(value, plot.bottom, plot.y)

    /**
     * The axis the data rises from: zero where a linear scale holds it, the plot's
     * bottom otherwise.
     */
    val baseline: Double
        get() = if (ticks.scale.kind == ScaleKind.Linear && 0.0 in ticks.scale) y(0.0)
        else plot.bottom

    /**
     * Only a grouped panel may read this; on a continuous panel the cast throws
     * ClassCastException.
     */
    private val columns: Columns
        get() = across as Columns

    /**
     * Only a continuous panel may read this; on a grouped panel the cast throws
     * ClassCastException.
     */
    private val values: Values
        get() = across as Values

    /** The width of one column: a whole slot, or a share of the slot's filled part when
     * it holds several columns. */
    val slot: Double
        get() = columns.run { if (perSlot == 1) plot.width / slots else plot.width / slots * filled / perSlot }

    /** The horizontal center of column [column]. */
    fun x(column: Int): Double = columns.run {
        // Columns sit evenly around the slot middle. With the plot at x 0, width 300, 3 slots, 2
        // per slot and 0.8 filled, slot is 40. Column 2 is then 150 + (0 - 0.5) * 40 = 130, and
        // column 3 is 170.
        slotMiddle(column / perSlot) + if (perSlot == 1) 0.0
        else (column % perSlot - (perSlot - 1) / 2.0) * slot
    }

    /** The horizontal center of slot [index]. */
    fun slotMiddle(index: Int): Double = plot.x + plot.width / columns.slots * (index + 0.5)

    /** The left edge of the x scale on a continuous panel: past the zero strip, the gap
     * and the lead. */
    val scaleStart: Double
        get() = plot.x + values.zeroRoom + values.gap + values.lead

    /** Where the values may start on a continuous panel: past the zero strip and the
     * gap. */
    val lineStart: Double
        get() = plot.x + values.zeroRoom + values.gap

    /** The right end of the strip standing for zero on a continuous panel. */
    val zeroEnd: Double
        get() = plot.x + values.zeroRoom

    /** The ticks of a continuous panel's x axis. */
    val xTicks: AxisTicks get() = values.ticks

    /** The horizontal position of [value] on a continuous panel: the middle of the zero
     * strip for zero when there is one, the x scale otherwise. */
    fun xAt(value: Double): Double =
        if (value == 0.0 && values.zeroRoom > 0)
            /**
             * Zero gets its own place in the strip, so it is drawn even where the x scale does not
             * hold it; shows accepts it by the same rule.
             */
            plot.x + values.zeroRoom / 2
        else values.ticks.scale.position(value, scaleStart, plot.right)

    /** Whether the point ([x], [y]) lies inside the panel's scales. */
    fun shows(x: Double, y: Double) = y in ticks.scale
        && (x in values.ticks.scale || x == 0.0 && values.zeroRoom > 0)
}
