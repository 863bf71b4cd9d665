package com.bradania.bench.desktop.ui

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import com.bradania.bench.desktop.texts.Phrases

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable

/**
 * A clipboard that strips the word joiner (U+2060) out of copied text before it reaches
 * [inner]; everything else is passed to [inner] unchanged.
 */
internal class CleanClipboard(private val inner: Clipboard) : Clipboard by inner {

    /**
     * A null entry, or one without a joiner, passes through untouched. A cleaned entry carries
     * only the plain string.
     */
    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        // Text is read leniently: any failure reading it leaves the entry as it is.
        val transferable = clipEntry?.nativeClipEntry as? Transferable
        // Reading the string flavor can throw. Any failure gives null, so the entry is forwarded
        // as it is.
        val text = runCatching {
            transferable
                ?.takeIf { it.isDataFlavorSupported(DataFlavor.stringFlavor) }
                ?.getTransferData(DataFlavor.stringFlavor) as? String
        }.getOrNull()
        val clean = if (text != null && text.contains(Phrases.JOINER)) {
            ClipEntry(StringSelection(Phrases.clean(text)))
        } else {
            clipEntry
        }
        inner.setClipEntry(clean)
    }
}
