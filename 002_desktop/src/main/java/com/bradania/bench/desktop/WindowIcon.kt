package com.bradania.bench.desktop

import java.awt.Image

import javax.imageio.ImageIO

/** The pixel sizes the window icon comes in, one PNG each under `icons/`. */
val WINDOW_ICON_SIZES = listOf(16, 20, 24, 32, 40, 48, 64, 128, 256)

/** The window icon in every size whose resource exists and can be read. */
fun windowIcons(): List<Image> =
    WINDOW_ICON_SIZES.mapNotNull { size ->
        DesktopPlatform::class.java.getResourceAsStream("/icons/window-$size.png")?.use { ImageIO.read(it) }
    }
