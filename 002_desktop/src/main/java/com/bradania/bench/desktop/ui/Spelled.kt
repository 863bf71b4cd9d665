package com.bradania.bench.desktop.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.bradania.bench.desktop.texts.Phrases

/**
 * Shows the text as [BenchType.spelled] renders it. The rendered text is the original with word joiners
 * (U+2060) inserted, so caret offsets are mapped across those extra characters.
 */
data class Spelled(private val type: BenchType, private val phrased: Boolean = false) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val original = text.text
        val shown = type.spelled(original, phrased)
        // Equal lengths mean no joiners were inserted, so offsets match one to one.
        if (shown.text.length == original.length) return TransformedText(shown, OffsetMapping.Identity)
        // toShown[i]: shown offset of original character i; toOriginal[j]: original offset at shown character j.
        // A word joiner maps to the original offset of the character that follows it.
        val toShown = IntArray(original.length + 1)
        val toOriginal = IntArray(shown.text.length + 1)
        var at = 0
        for (i in 0 until shown.text.length) {
            toOriginal[i] = at
            if (shown.text[i] != Phrases.JOINER) {
                toShown[at] = i
                at++
            }
        }
        // The end slots map a caret after the last character to the other text's end.
        toShown[original.length] = shown.text.length
        toOriginal[shown.text.length] = original.length
        return TransformedText(shown, object : OffsetMapping {
            // Offsets are clamped so an out-of-range caret never indexes past the tables.
            override fun originalToTransformed(offset: Int) =
                toShown[offset.coerceIn(0, original.length)]
            override fun transformedToOriginal(offset: Int) =
                toOriginal[offset.coerceIn(0, shown.text.length)]
        })
    }
}
