/*
 * Renders prose sections, their citations, photos and plotted figures as Compose UI for the
 * desktop. ProseView parses a section once into parts and draws each part by kind. Text passes
 * through styled, which turns each marked run into a span style. Photos go through PhotoView,
 * which reads bitmaps through the reader in LocalPhotos, and figures through Drawing, which scales
 * a Scene onto the Skia canvas behind the Compose canvas. Colours, text styles and wording all
 * come from look, type and words, read during composition.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.skiaCanvas
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.state.Citation
import com.bradania.bench.desktop.state.FigurePicture
import com.bradania.bench.desktop.state.Ground
import com.bradania.bench.desktop.state.PhotoReader
import com.bradania.bench.desktop.state.PhotoState
import com.bradania.bench.desktop.state.Prose
import com.bradania.bench.desktop.state.Run
import com.bradania.bench.desktop.texts.Phrases
import com.bradania.bench.plot.render.SkiaRenderer
import com.bradania.bench.plot.scene.Scene

/** Reads the photos that prose names; null where no reader is provided. */
val LocalPhotos = staticCompositionLocalOf<PhotoReader?> { null }

/** Prose as it is drawn, with its marks turned into styles. */
@Composable
private fun styled(text: String, phrased: Boolean = false): AnnotatedString {
    // look and type are read into locals so they can key the remember below; a change of theme or
    // type rebuilds the string, while unchanged inputs reuse the cached one.
    val c = look
    val type = type
    return remember(text, c, type, phrased) {
        buildAnnotatedString {
            // The face is applied to the whole text before the marks.
            type.face(text)?.let { pushStyle(it) }
            // Each run becomes one span and its flags combine, so a run marked both strong and
            // italic is bold and italic. Citation runs take ink2, while other runs leave colour
            // unspecified so the colour of the caller's TextStyle shows through.
            for (run in Run.of(text)) {
                withStyle(
                    SpanStyle(
                        color = if (run.isCitation) c.ink2 else Color.Unspecified,
                        fontWeight = if (run.isStrong) FontWeight.Bold else null,
                        fontStyle = if (run.isItalic) FontStyle.Italic else null,
                        fontFamily = if (run.isCode) FontFamily.Monospace else null,
                    ),
                ) {
                    // Only the appended text is phrased, so the span boundaries stay those of the
                    // runs.
                    append(if (phrased) Phrases.joined(run.text) else run.text)
                }
            }
        }
    }
}

@Composable
fun ProseView(
    section: String,
    modifier: Modifier = Modifier,
    style: TextStyle = type.body,
    gap: Dp = 8.dp,
    /** Whether paragraphs are joined into phrases. Other parts never are. */
    phrased: Boolean = false,
) {
    // Parsing is remembered per section string, so recomposing with the same section does not
    // parse it again.
    val parts = remember(section) { Prose.of(section) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(gap)) {
        for (part in parts) when (part) {
            is Prose.Paragraph -> {
                BasicText(styled(part.text, phrased), style = style.copy(color = look.ink))
                // Under a paragraph only unverified citations get chips; verified ones are shown
                // only inline, where styled colours them as citation runs.
                val unverified = part.citations.filter { it.ground is Ground.Unverified }
                if (unverified.isNotEmpty()) Chips(unverified)
            }
            is Prose.Quote -> Column(
                Modifier
                    .fillMaxWidth()
                    .background(look.ground, ControlShape)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Quotes use type.small whatever style the caller passed, and unlike paragraphs
                // they list every citation, verified or not.
                BasicText(styled(part.text), style = type.small.copy(color = look.ink))
                if (part.citations.isNotEmpty()) Chips(part.citations)
            }
            is Prose.Item -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The item's sign is drawn in ink2 and its text in ink, top-aligned so a wrapped
                // text starts level with the sign.
                Say(part.sign, style = style, color = look.ink2)
                BasicText(styled(part.text), style = style.copy(color = look.ink))
            }
            is Prose.Heading -> Say(part.text, style = type.bodyStrong)
            // Code is set in a monospace family.
            is Prose.Code -> Say(part.text, Modifier.fillMaxWidth().background(look.ground, ControlShape).padding(12.dp), type.small.copy(fontFamily = FontFamily.Monospace))
            is Prose.Photo -> PhotoView(part)
        }
    }
}

/** How a citation is named: by key, with its page or place where known. */
@Composable
fun citationWords(citation: Citation): String = when {
    // The page is checked first, so a citation with both a page and a locator is named by its
    // page; with neither, the bare key is shown.
    citation.page != null -> words.citationPage(citation.key, citation.page!!)
    citation.locator != null -> words.citationPlace(citation.key, citation.locator)
    else -> citation.key
}

@Composable
fun Chips(citations: List<Citation>) = FlowRow(
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    itemVerticalAlignment = Alignment.CenterVertically,
) {
    // Each citation is one row of its name plus the unverified tag where it applies; FlowRow wraps
    // the rows onto further lines when they run out of width.
    for (citation in citations) Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Say(citationWords(citation), style = type.small, color = look.ink2)
        if (citation.ground is Ground.Unverified) Unverified()
    }
}

/** A small tag marking a citation whose ground is unverified. */
@Composable
fun Unverified() = Say(
    words.groundUnverified,
    modifier = Modifier
        .background(look.ask, RoundedCornerShape(4.dp))
        .border(1.dp, look.askLine, RoundedCornerShape(4.dp))
        .padding(horizontal = 6.dp, vertical = 1.dp),
    style = type.tiny,
)

/**
 * Shows a photo read through [LocalPhotos], with a placeholder while it is
 * read and a line of text when it is missing or unreadable.
 */
@Composable
fun PhotoView(photo: Prose.Photo, most: Dp = 360.dp) {
    val reader = LocalPhotos.current
    // The producer restarts, beginning again at Reading, whenever the reader or photo name
    // changes. With no reader the state goes straight to Missing. Otherwise each state that watch
    // emits replaces the value, with every picture converted to an ImageBitmap.
    val state by produceState<PhotoState<ImageBitmap>>(PhotoState.Reading, reader, photo.name) {
        if (reader == null) value = PhotoState.Missing
        else reader.watch(photo.name) { it.toComposeImageBitmap() }.collect { value = it }
    }
    when (val now = state) {
        // While reading, a 120 dp high box holds the place, so the layout does not jump as much
        // when the photo arrives.
        PhotoState.Reading -> Box(Modifier.fillMaxWidth().height(120.dp).background(look.ground, ControlShape))
        is PhotoState.Shown ->
            // The photo keeps its own shape, bounded by the available width
            // and by [most], and sits on paper.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val image = now.picture
                val ratio = image.width.toFloat() / image.height
                // Width is the smaller of the available width and most times the ratio, so the
                // height never exceeds most. For an 800 by 400 image the ratio is 2 and the cap is
                // 720 dp; in a 500 dp column it is drawn 500 by 250, and in a 1000 dp column 720
                // by 360.
                val width = minOf(maxWidth, most * ratio)
                Image(
                    image, photo.alt.ifBlank { words.photo },
                    Modifier
                        .align(Alignment.Center)
                        .size(width, width / ratio)
                        .clip(ControlShape)
                        .background(Paper),
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.Medium,
                )
            }
        // Missing and unreadable photos both fall back to a single line that names the photo.
        PhotoState.Missing -> Say(words.photoMissing(photo.name), style = type.small, color = look.ink2)
        PhotoState.Unreadable -> Say(words.photoUnreadable(photo.name), style = type.small, color = look.ink2)
    }
}

/** Draws a scene scaled to fit its space and centred in it. */
@Composable
fun Drawing(scene: Scene, modifier: Modifier) {
    Canvas(modifier) {
        // The smaller of the two scales makes the whole scene fit. For a 400 by 300 canvas and a
        // 200 by 100 pt scene the scales are 2 and 3, so fit is 2. The scene is drawn at 400 by
        // 200 and shifted down by 50 to centre it.
        val fit = minOf(size.width / scene.widthPt.toFloat(), size.height / scene.heightPt.toFloat())
        val skia = drawContext.canvas.skiaCanvas
        // Saving here and restoring to this count afterwards keeps the translate and scale from
        // leaking into later drawing on the shared canvas.
        val mark = skia.save()
        skia.translate(
            (size.width - scene.widthPt.toFloat() * fit) / 2,
            (size.height - scene.heightPt.toFloat() * fit) / 2,
        )
        skia.scale(fit, fit)
        // The renderer draws in the scene's points, and the transform above maps them onto the
        // canvas.
        SkiaRenderer.draw(scene, skia)
        skia.restoreToCount(mark)
    }
}

/** A figure on its own sheet, described by its name and legend. */
@Composable
fun ColumnScope.FigureSheet(name: String, picture: FigurePicture.Drawn, most: Dp = 440.dp) {
    val scene = picture.scene
    val label = words.figureName(name)
    // A figure without a legend gets an empty caption, so its description is the label followed by
    // ". ".
    val caption = picture.figure.legend.orEmpty()
    Box(
        Modifier
            .align(Alignment.CenterHorizontally)
            .widthIn(max = most)
            .fillMaxWidth()
            .background(Paper, ControlShape)
            .padding(if (look.isDark) 12.dp else 0.dp)
            .semantics {
                contentDescription = label + ". " + Run.plain(caption)
                role = Role.Image
            },
    ) {
        Drawing(
            scene,
            Modifier
                .fillMaxWidth()
                .aspectRatio((scene.widthPt / scene.heightPt).toFloat()),
        )
    }
}

/** A small preview of a figure; empty unless it is drawn. */
@Composable
fun FigureThumb(picture: FigurePicture?) {
    Box(
        Modifier
            .size(52.dp, 36.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Paper),
    ) {
        // A null picture or any picture that is not drawn leaves only the paper-coloured box.
        if (picture is FigurePicture.Drawn) {
            Drawing(picture.scene, Modifier.fillMaxSize().padding(1.dp))
        }
    }
}
