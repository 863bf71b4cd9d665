package com.bradania.bench.scripts

import com.bradania.bench.plot.scale.ScaleKind
import kotlin.math.max
import kotlin.math.min

/** An axis as read back from the drawing: its scale, its span from [from] to [to], its labelled and minor ticks, and its title. */
internal class ScriptAxis(
    val scale: ScaleKind,
    val from: Double,
    val to: Double,
    val ticks: List<ScriptTick>,
    val minor: List<Double>,
    val title: String?,
) {
    /** Whether the axis is logarithmic. */
    val isLog: Boolean = scale != ScaleKind.Linear
    val min: Double = min(from, to)
    val max: Double = max(from, to)

    /** Whether every tick is labelled with its number as a script prints it, so the script's own labels serve. */
    val isPlain: Boolean = ticks.all { it.label == null && it.text == PythonSyntax.number(it.value) }

    /** Whether [v] lies on the axis. */
    fun contains(v: Double): Boolean = v in min..max
}
