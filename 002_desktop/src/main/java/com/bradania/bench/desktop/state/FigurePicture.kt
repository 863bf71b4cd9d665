package com.bradania.bench.desktop.state

import com.bradania.bench.figures.DrawnFigure
import com.bradania.bench.figures.Finding
import com.bradania.bench.plot.scene.Scene

/** How a figure tab holds its picture. */
sealed interface FigurePicture {
    /** The drawing has not come back yet. */
    data object Drawing : FigurePicture

    /** Drawn, with its scene and figure. */
    class Drawn(val scene: Scene, val figure: DrawnFigure) : FigurePicture

    /**
     * There is no picture, only the findings.
     */
    class Stopped(val findings: List<Finding>) : FigurePicture {
        /** True when there are findings and every one of them is a `data_changed` finding. */
        val dataChanged: Boolean
            get() = findings.isNotEmpty() && findings.all { it.code == "data_changed" }
    }
}
