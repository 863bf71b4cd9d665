/*
 * Debounced save: waits the desk's save pause, then calls the editor's save.
 */
package com.bradania.bench.workbench

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class FigureEditorDelayedSave(private val editor: FigureEditor) {
    suspend fun run() {
        // A cancel during this wait throws, so no save happens at all.
        delay(editor.desk.timing.savePause)
        // salvarea nu se mai întrerupe odată pornită
        withContext(NonCancellable) {
            editor.save()
        }
    }
}
