package com.bradania.bench.plot.figure

import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Marker
import com.bradania.bench.plot.scene.MarkerShape
import com.bradania.bench.plot.text.LabelMarkup

/**
 * What marks one sample point: the group's colour, or the subject's colour and
 * symbol, so every geometry draws them and says what it drew by the same rule.
 */
internal class PointLook(
    private val style: FigureStyle,
    private val groups: List<GroupPoints>,
    private val colorBy: ColorBy,
) {
    /** The distinct subjects behind the points, in first-seen order, which picks each
     * one's colour and symbol. */
    private val subjects = groups.flatMap { it.subjects.orEmpty() }.distinct()

    init {
        // A group with no values may lack subjects, because marker is never called for it. Any
        // other group without subjects fails here at construction, not later at the non-null
        // assertion in marker.
        if (colorBy == ColorBy.Subject && groups.any { it.subjects == null && it.values.isNotEmpty() }) {
            invalid("the points cannot be coloured by subject: a group has no subjects")
        }
    }

    /** The colour of the group at [group]: its own, else its palette slot. */
    fun groupColor(group: Int): Color = groups[group].color ?: style.palette.color(group)

    /** The look of the point at [value] of the group at [group], placed at
     * ([x], [y]). */
    fun marker(group: Int, value: Int, x: Double, y: Double): Marker {
        val look = when (colorBy) {
            ColorBy.Group -> Sample.Dot(groupColor(group), MarkerShape.Circle)
            // The index comes from the shared first-seen list, so one subject keeps the same
            // colour and symbol in every group.
            ColorBy.Subject -> subjectLook(subjects.indexOf(groups[group].subjects!![value]))
        }
        return look.marker(x, y, style)
    }

    /** The keys a figure shows for [colorBy]: nothing for ordinary group colour, and
     * one per subject otherwise. */
    fun legend(): List<LegendEntry> = when (colorBy) {
        ColorBy.Group -> emptyList()
        // The index i here is the same one marker passes to subjectLook, so each key matches the
        // points it names.
        ColorBy.Subject -> subjects.mapIndexed { i, id ->
            LegendEntry(LabelMarkup.escape(id), subjectLook(i))
        }
    }

    /** The look of the [i]th subject: its palette colour and symbol. */
    private fun subjectLook(i: Int) =
        Sample.Dot(style.palette.color(i), symbol(i, style))
}
