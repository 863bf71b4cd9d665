/*
 * Positions a popup under its anchor with a 4-pixel gap, aligned to the anchor's start edge for
 * the layout direction. It moves the popup above the anchor when the bottom would overflow, then
 * clamps it inside the window.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Places the popup just below the anchor, clamped into the window.
 */
object Below : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val leftAligned = layoutDirection == LayoutDirection.Ltr
        var x = if (leftAligned) anchorBounds.left else anchorBounds.right - popupContentSize.width
        var y = anchorBounds.bottom + 4
        // Flip above the anchor when there is no room below.
        if (y + popupContentSize.height > windowSize.height) {
            y = anchorBounds.top - popupContentSize.height - 4
        }
        // Example: with a window 800 wide and a popup 300 wide, an x of 650 becomes 500. A popup
        // wider than the window gets an upper bound of 0, so x becomes 0.
        x = x.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width))
        y = y.coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
