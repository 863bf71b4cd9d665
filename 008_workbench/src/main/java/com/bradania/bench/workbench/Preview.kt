package com.bradania.bench.workbench

import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.records.FigureWidth

/** What the preview shows: the scene, its size in millimetres, the journal
 *  and width it is meant for, and whether it is an earlier picture or is
 *  still being drawn. */
class Preview(
    val scene: Scene?,
    val widthMm: Double?,
    val heightMm: Double?,
    val journal: String?,
    val journalWidth: FigureWidth?,
    val isOfBefore: Boolean,
    val isDrawing: Boolean,
)
