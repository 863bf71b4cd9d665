package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp

/** The sample pages: a prediction on the left, a finished figure on the right. */
@Composable
private fun SamplePages(app: BenchApp, modifier: Modifier) {
    val t = words
    val cutter = look.inner
    val page = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier
            .semantics { samplePages(t) }
            .clip(page)
            .background(look.surface)
            .border(cardLine(), page)
            .drawWithContent {
                // Divider between the two columns.
                drawContent()
                // Drawn after drawContent so the line lies over the columns. It sits at width / 2
                // because both columns weigh 1f, and stops 14dp short of each edge, matching the
                // corner radius.
                drawLine(
                    color = cutter,
                    start = Offset(size.width / 2, 14.dp.toPx()),
                    end = Offset(size.width / 2, size.height - 14.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Equal weights split the row in half, where the divider is drawn.
        Column(
            Modifier.weight(1f).padding(horizontal = 28.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Heading(t.fieldPrediction)
            Say(t.samplePrediction, style = type.predictionField)
        }

        Column(
            Modifier.weight(1f).padding(horizontal = 20.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Heading(t.fieldResult)
            val sample by app.sampleFigure.collectAsState()
            // Keyed on Unit, so the request runs once when this column enters composition, not on
            // each recomposition as sampleFigure changes.
            LaunchedEffect(Unit) { app.wantSampleFigure() }
            // aspectRatio sets height from width, e.g. 400dp wide gives 320dp tall, so the box
            // keeps its size while sample is still null.
            Box(
                Modifier.fillMaxWidth()
                    .background(paper, controlShape)
                    .padding(if (look.isDark()) 8.dp else 0.dp)
                    .aspectRatio(1.25f)
                    .semantics { sampleFigure(t) },
            ) {
                sample?.let { Drawing(it, Modifier.fillMaxSize()) }
            }
        }
    }
}
