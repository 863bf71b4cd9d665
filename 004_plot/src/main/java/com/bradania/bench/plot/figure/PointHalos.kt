package com.bradania.bench.plot.figure

import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Marker
import com.bradania.bench.plot.scene.MarkerShape
import com.bradania.bench.plot.scene.Node
import kotlin.math.floor
import kotlin.math.hypot

/**
 * Puts a white halo under each point that overlaps a point drawn before it, decided
 * over the finished scene so the positions are the ones that will be drawn.
 */
internal class PointHalos(private val style: FigureStyle) {
    // Points are grouped in a grid, so that a point is checked against its
    // neighbours and never against the whole scene.
    private val drawn = HashMap<Pair<Int, Int>, MutableList<Marker>>()

    // The grid cell is a square as wide as the largest mark, so a point that overlaps
    // another always falls in one of the nine surrounding cells.
    private val square = style.markerPt * 2 * WIDEST

    /**
     * [nodes] with a white halo under every point at the plain marker size that
     * overlaps a point drawn before it, in the order they stack.
     */
    fun under(nodes: List<Node>): List<Node> =
        if (style.markerHaloPt == 0.0) nodes else nodes.flatMap(::under)

    private fun under(n: Node): List<Node> = when {
        // Groups are walked into so that the points inside them get halos too.
        n is Group -> listOf(n.copy(children = n.children.flatMap(::under)))
        n !is Marker -> listOf(n)
        // Smaller marks get no halo and are never recorded, so they never cause a halo on a later
        // point either.
        n.sizePt < style.markerPt - 1e-9 -> listOf(n)
        else -> {
            // The halo is listed before its point so it stacks beneath it.
            val halo = if (liesOnAnother(n))
                listOf(
                    Marker(
                        null,
                        n.x,
                        n.y,
                        n.shape,
                        n.sizePt + 2 * style.markerHaloPt,
                        Color.white,
                        null,
                    ),
                )
            else emptyList()
            // Every point is recorded whether or not it got a halo. The grid is never cleared, so
            // points from an earlier call count as drawn before.
            drawn.getOrPut(place(n.x) to place(n.y)) { mutableListOf() } += n
            halo + n
        }
    }

    /**
     * Floor rather than truncation keeps every cell one square wide on both sides of zero, so the
     * nine-cell search still finds every neighbour.
     */
    private fun place(v: Double) = floor(v / square).toInt()

    /** Whether a point drawn before lies so close that the two marks overlap. */
    private fun liesOnAnother(n: Marker): Boolean = (-1..1).any { dx ->
        (-1..1).any { dy ->
            drawn[place(n.x) + dx to place(n.y) + dy].orEmpty().any {
                // Two marks overlap when their centres are closer than their reaches added. Two
                // circles of size 6 reach 3 each, so they overlap under 6 apart. The tolerance
                // leaves marks that only touch without a halo.
                hypot(it.x - n.x, it.y - n.y) < reach(it) + reach(n) - 1e-9
            }
        }
    }

    /** The distance from a marker's center that it is taken to cover, by its shape. */
    private fun reach(m: Marker): Double = m.sizePt / 2 * when (m.shape) {
        MarkerShape.Circle -> 1.0
        MarkerShape.Square, MarkerShape.Diamond -> 1.2533141373155003
        // The triangle's reach is WIDEST, which sizes the grid cell to the furthest-reaching
        // shape.
        MarkerShape.Triangle -> WIDEST
    }

    companion object {
        /** The furthest any marker reaches from its center, in half its size: the
         * triangle's reach. */
        const val WIDEST = 1.5551203015562145
    }
}
