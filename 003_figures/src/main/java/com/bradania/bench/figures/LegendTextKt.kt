@file:JvmName("LegendTextKt")

package com.bradania.bench.figures

import com.bradania.bench.data.FigureData
import com.bradania.bench.records.NUnit

/** Whether a listed unit that is not a repeated measure clashes with column groups
 * that have repeated subjects. */
fun contradictsSubjects(unit: NUnit, data: FigureData): Boolean =
    unit is NUnit.Listed &&
        !unit.isRepeatedMeasure &&
        data is FigureData.Columns &&
        data.groups.any { it.repeatedSubjects.isNotEmpty() }
