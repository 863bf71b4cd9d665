/*
 * Draws a small row with a lock icon and a text looked up under the key saved.pill, both tinted
 * with col().ink2.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.RecordItem
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.workbench.BenchWorkbench
import com.bradania.bench.workbench.FigureState

@Composable
private fun SavedHead(w: BenchWorkbench) {
    // Centers the 12dp icon and the 10sp text vertically, so their different heights line up.
    Row(verticalAlignment = Alignment.CenterVertically) {
        BenchIcon(Icon.Lock, 12.dp, tint = col().ink2)
        // A fixed 4dp gap keeps the label from touching the icon.
        Spacer(Modifier.width(4.dp))
        // Uses the Mono font at extra-bold weight and the same ink2 colour as the icon.
        Text(words.ui("saved.pill"), fontFamily = Mono, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, color = col().ink2)
    }
}
