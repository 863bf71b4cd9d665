/*
 * Maps an OS/2 fsType value to an EmbeddingPermission and fails with FontEmbeddingNotPermitted
 * when a face's licence refuses embedding.
 */
package com.bradania.bench.plot.text

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail

/**
 * Checks a font's OS/2 fsType embedding bits before it is embedded.
 */
object FontLicense {
    private const val RESTRICTED = 0x0002
    private const val PREVIEW_PRINT = 0x0004
    private const val EDITABLE = 0x0008

    private const val NO_SUBSETTING = 0x0100

    private const val BITMAP_ONLY = 0x0200

    /** Null means no licence information, which permits subsetting. */
    fun permission(fsType: Int?): EmbeddingPermission {
        if (fsType == null) return EmbeddingPermission.Subset

        // Restricted counts only when neither preview/print nor editable is set: 0x0002 is
        // refused, but 0x0006 passes on to the later checks.
        val restricted = fsType and RESTRICTED != 0 &&
            fsType and (PREVIEW_PRINT or EDITABLE) == 0

        // Refusals are tested before no-subsetting, so 0x0300 is refused as bitmap-only rather
        // than allowed as WholeFont.
        return when {
            restricted -> EmbeddingPermission.Refused(
                "the font's licence forbids embedding (fsType ${hex(fsType)}: restricted)"
            )
            fsType and BITMAP_ONLY != 0 -> EmbeddingPermission.Refused(
                "the font's licence lets only its bitmaps be embedded (fsType ${hex(fsType)})"
            )
            fsType and NO_SUBSETTING != 0 -> EmbeddingPermission.WholeFont
            else -> EmbeddingPermission.Subset
        }
    }

    fun requireEmbeddable(face: FontFace): EmbeddingPermission {
        // Reads fsType from the face's sfnt bytes afresh rather than from face.info.
        val permission = permission(SfntReader.read(face.data).fsType)

        if (permission is EmbeddingPermission.Refused) {
            fail(
                PlotException.Reason.FontEmbeddingNotPermitted,
                "${face.family} (${face.style.label}): ${permission.why}. " +
                    "Choose another font for this figure.",
                "font" to face.family,
            )
        }

        return permission
    }

    /**
     * Pads to four hex digits, so fsType 2 prints as 0x0002.
     */
    private fun hex(fsType: Int) = "0x" + fsType.toString(16).padStart(4, '0')
}
