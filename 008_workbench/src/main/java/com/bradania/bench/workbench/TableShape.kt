package com.bradania.bench.workbench

import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.XyView

/**
 * One way of reading the columns of a measurement as the data table a kind of
 * figure draws from.
 *
 * @property layout  the columns this shape builds from.
 * @property view    how the data is drawn; [XyView.Scatter] by default.
 * @property doseIsLog whether the dose column is read as logarithmic; false by
 *        default.
 */
data class TableShape(
    val kind: FigureKind,
    val layout: DataLayout,
    val view: XyView = XyView.Scatter,
    val doseIsLog: Boolean = false,
)
