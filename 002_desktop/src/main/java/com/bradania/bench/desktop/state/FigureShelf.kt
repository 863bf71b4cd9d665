package com.bradania.bench.desktop.state

import com.bradania.bench.figures.FigureEngine
import com.bradania.bench.figures.Finding
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Draws figures on the [drawing] dispatcher, keeps what it has drawn, and never draws the same version of a
 * figure twice in a row.
 */
class FigureShelf(
    private val engine: FigureEngine,
    private val scope: CoroutineScope,
    private val drawing: CoroutineDispatcher,
) {
    private val state = MutableStateFlow<Map<String, FigurePicture>>(emptyMap())

    /** The latest picture of each figure asked for, by name. */
    val pictures: StateFlow<Map<String, FigurePicture>> = state

    /**
     * Last version asked for per name, set before drawing starts.
     */
    private val versions = mutableMapOf<String, String>()

    /**
     * Ask for a figure to be drawn under [version]. Nothing happens if the figure was last asked for under the
     * same version; otherwise it is drawn again, and a result is only kept if the version is still current
     * when drawing finishes.
     */
    fun want(name: String, version: String) {
        if (versions[name] == version) return
        versions[name] = version
        // An existing picture stays visible while redrawing; only a first request shows Drawing.
        state.update { if (name in it) it else it + (name to FigurePicture.Drawing) }
        scope.launch {
            val drawn = withContext(drawing) { draw(name) }
            // A newer want call for this name may have replaced the version while drawing ran; its
            // result must win, so this older one is dropped.
            if (versions[name] != version) return@launch
            state.update { it + (name to drawn) }
        }
    }

    internal fun draw(name: String): FigurePicture {
        return try {
            val outcome = engine.draw(name)
            outcome.figure?.let { FigurePicture.Drawn(it.scene, outcome) }
                ?: FigurePicture.Stopped(outcome.problems)
        } catch (exception: CancellationException) {
            // Cancellation must propagate so the coroutine stops, rather than becoming a Stopped
            // picture.
            throw exception
        } catch (exception: Exception) {
            // Any other failure is reported as a stopped figure instead of being propagated.
            FigurePicture.Stopped(listOf(Finding.error(name, "unexpected", exception.toString())))
        }
    }
}
