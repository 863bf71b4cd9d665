package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureNews
import com.bradania.bench.desktop.state.FigureWork

// Shows the export result, the pro prompt, the question asked before exporting,
// or the list of files written so far.
@Composable
private fun ExportNews(app: BenchApp, work: FigureWork, written: List<String>) {
    val t = words
    // Collecting as state recomposes this view whenever the work's news changes.
    val news = work.news.collectAsState().value
    when (news) {
        is FigureNews.Exported -> Column(
            Modifier.fillMaxWidth().background(look.ground, controlShape).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Say(t.ui("export.done"), style = type.smallStrong)
            // Only the text after the last '/' is shown, and a path without '/' is shown whole.
            news.files.forEach { Say(it.substringAfterLast('/'), style = type.small, color = look.ink2) }
            news.notes.forEach { Said(it, size = type.tiny, tone = look.ink2) }
            // The Show link opens the first exported file.
            Link(t.ui("export.show"), onClick = {
                news.files.firstOrNull()?.let { app.platform.show(app.study!!.folder.root.resolve(it)) }
            })
        }
        FigureNews.NeedsPro ->
            BuyPro()
        is FigureNews.AsksFirst -> Ask(
            null,
            plain(t.say(news.why)),
        ) {
            // Choosing to go ahead repeats the same export call.
            Link(t.ui("export.anyway"), onClick = { app.exportFigure(work) })
        }
        else -> if (written.isNotEmpty()) {
            // Any other news state falls through to here, and with nothing written this area draws
            // nothing.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Say(t.ui("export.written"), style = type.tinyStrong, color = look.ink2)
                written.forEach { Say(it.substringAfterLast('/'), style = type.tiny, color = look.ink2) }
                // The isNotEmpty check above guarantees first() has an element, and the path
                // resolves against the study folder root.
                Link(t.ui("export.show"), onClick = {
                    app.platform.show(app.study!!.folder.root.resolve(written.first()))
                })
            }
        }
    }
}
