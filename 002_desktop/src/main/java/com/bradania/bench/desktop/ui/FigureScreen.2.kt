package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.workbench.FigureState

/**
 * One figure page: the header, then the notices and the figure body below it.
 * Cmd/Ctrl+Z undoes in the figure editor, Cmd/Ctrl+Shift+Z redoes.
 */
@Composable
private fun FigurePage(
    app: BenchApp,
    study: Study,
    folder: StudyView,
    work: FigureWork,
    s: FigureState,
    width: Dp,
) {
    // Any non-null readOnly value makes the editor read-only; the value itself is not inspected
    // here.
    val isReadOnly = s.readOnly != null
    Column(
        Modifier.onKeyEvent(
            remember(work) {
                { e: KeyEvent ->
                    val command = e.isMetaPressed || e.isCtrlPressed
                    // Only key-down counts, so releasing the chord does not undo a second time;
                    // either Meta or Ctrl serves as the command key.
                    if (e.type == KeyEventType.KeyDown && command && e.key == Key.Z) {
                        // The undo or redo result becomes the handler's result, so it decides
                        // whether the key event is consumed or keeps propagating.
                        if (e.isShiftPressed) work.editor.redo() else work.editor.undo()
                    } else {
                        // Any other key is left unconsumed so it still reaches other handlers.
                        false
                    }
                }
            }
        )
    ) {
        FigureHeader(app, study, folder, work, s)
        Column(
            Modifier.padding(start = 32.dp, end = 32.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FigureNotices(app, study, work, s)
            BoxWithConstraints {
                FigureEditor(app, study, work, s, isReadOnly)
            }
        }
    }
}
