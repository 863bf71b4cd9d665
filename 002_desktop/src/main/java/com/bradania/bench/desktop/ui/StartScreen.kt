package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.OpenProblem

@Composable
fun StartScreen(app: BenchApp, problem: OpenProblem?) {
    // Collecting as state recomposes this screen each time the store emits new settings.
    val settings by app.store.settings.collectAsState()
    val recent = settings.recent
    Centred { width ->
        val scroll = rememberScrollState()
        // The width cap comes before fillMaxWidth, so the column fills the window only up to
        // ContentWidth. Padding comes after verticalScroll, so the gutters scroll with the
        // content.
        Column(
            modifier = Modifier
                .widthIn(max = BenchSize.ContentWidth)
                .fillMaxWidth()
                .heightIn(min = width)
                .verticalScroll(scroll)
                .padding(horizontal = BenchSize.Gutter, vertical = BenchSize.Gap),
            verticalArrangement = Arrangement.spacedBy(BenchSize.Gap),
        ) {}
    }
}

// Fills the window with the ground colour and hands the content the available width.
@Composable
fun Centred(content: @Composable (Dp) -> Unit) {
    // maxWidth is the largest width the parent allows here.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(look.ground),
        content = { content(maxWidth) },
    )
}
