/*
 * Wraps the editor's suspending write, passing its nullable Message result straight through.
 */
package com.bradania.bench.workbench

private class FigureEditorWriteMessage(private val editor: FigureEditor) {
    suspend fun run(): Message? = editor.write()
}
