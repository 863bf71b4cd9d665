package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.RecentStudy
import com.bradania.bench.desktop.texts.Texts
import java.nio.file.Path

/** Centres [content] in a scrolling column; the box is at least as tall as the available height, so the
 *  content stays centred when it fits. [content] receives the available width. */
@Composable
private fun BoxWithConstraintsScope.CenteredContent(content: @Composable (contentWidth: Dp) -> Unit) {
    Scrolling(Modifier.fillMaxSize()) {
        // The side padding grows to 64dp only from 1200dp of width upward.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = maxHeight)
                .padding(horizontal = if (maxWidth >= 1200.dp) 64.dp else 48.dp, vertical = 40.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Receives maxWidth, the width before the horizontal padding. At 1000dp the content
            // gets 1000dp, though only 904dp remain inside the 48dp padding on each side.
            content(maxWidth)
        }
    }
}

// ----- Recent list --------------------------------------------------------------------------------------------

@Composable
private fun recentStudyItem(study: RecentStudy, app: BenchApp) {
    Column {
        Say(
            text = study.title,
            maxLines = 2,
            style = type.bodyStrong,
        )
        // Path.of parses the stored string before it is shortened for the host platform.
        Say(
            text = shortPath(Path.of(study.path), app.platform),
            maxLines = 2,
            style = type.tiny,
            color = look.ink2,
        )
    }
}

// ----- Stylised sample data ------------------------------------------------------------------------------------

/** Draws the content, then a thin vertical line down its middle. */
private fun ContentDrawScope.drawSampleDivider(line: Color) {
    // Drawing the content first puts the divider on top of it, not hidden underneath.
    drawContent()
    // Half the measured width in pixels, so 400px wide gives a line at 200px.
    val x = size.width / 2f
    drawLine(
        color = line,
        start = Offset(x, 0f),
        end = Offset(x, size.height),
        strokeWidth = 1.dp.toPx(),
    )
}

private fun SemanticsPropertyReceiver.sampleRegionDescription(t: Texts) {
    contentDescription = t.sampleRegion
}

private fun SemanticsPropertyReceiver.sampleFigureDescription(t: Texts) {
    contentDescription = t.sampleFigureName
}
