package com.bradania.bench.desktop.state

import com.bradania.bench.figures.FigureEngine
import com.bradania.bench.plot.scene.Scene
import java.nio.file.Files
import java.util.Comparator

/** The sample's figure, drawn once and kept as a scene.*/
object SampleFigure {
    /** The scene, drawn on first use and kept.*/
    fun scene(): Scene = drawn

    /**
     * Lazy keeps the scene after the first success. If drawing throws, the next call tries again.
     */
    private val drawn: Scene by lazy {
        val dir = Files.createTempDirectory("bradania-bench-sample")
        try {
            val folder = SampleStudy.copy(dir, "sample", "en")
            FigureEngine(folder, "0.0.0", "00000000").draw("viability-72h").figure!!.scene
        } finally {
            // Reverse order deletes files before their directories. This runs even when drawing
            // fails.
            Files.walk(dir).use { walk -> walk.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
        }
    }
}
