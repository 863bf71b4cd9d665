/*
 * Describes vector outlines as an immutable list of segments that renderers consume. A path is
 * assembled segment by segment through Builder, whose build call takes a snapshot of the list, or
 * through the companion factories for circles, polylines and rectangles. Quadratic curves become
 * cubic control points as they are added, and moved returns a translated copy.
 */
package com.bradania.bench.plot.scene

/**
 * A backend-neutral path made of move, line, cubic Bezier and close segments.
 * [Builder.quadTo] stores the cubic equivalent so only one curve op is needed.
 */
public class Path public constructor(public val segments: List<Segment>) {

    /** One step of a path. */
    public sealed interface Segment

    public data class MoveTo(public val x: Double, public val y: Double) : Segment

    public data class LineTo(public val x: Double, public val y: Double) : Segment

    /**
     * (x1, y1) and (x2, y2) are the two control points and (x, y) is the end point.
     */
    public data class CubicTo(
        public val x1: Double,
        public val y1: Double,
        public val x2: Double,
        public val y2: Double,
        public val x: Double,
        public val y: Double,
    ) : Segment

    public data object Close : Segment

    /** Returns this path shifted by (dx, dy). */
    internal fun moved(dx: Double, dy: Double): Path = Path(
        segments.map {
            // The when is exhaustive over the sealed Segment type, so a new segment kind must be
            // handled here.
            when (it) {
                is MoveTo -> MoveTo(it.x + dx, it.y + dy)
                is LineTo -> LineTo(it.x + dx, it.y + dy)
                is CubicTo -> CubicTo(
                    it.x1 + dx, it.y1 + dy, it.x2 + dx, it.y2 + dy,
                    it.x + dx, it.y + dy,
                )
                Close -> Close
            }
        },
    )

    /**
     * Equality and hashing depend only on the segment list, which compares the data-class segments
     * by value.
     */
    override fun equals(other: Any?): Boolean = other is Path && other.segments == segments

    override fun hashCode(): Int = segments.hashCode()

    override fun toString(): String = "Path($segments)"

    /** Incremental path construction. */
    public class Builder {
        private val segments = mutableListOf<Segment>()

        public fun moveTo(x: Double, y: Double): Builder =
            apply { segments += MoveTo(x, y) }

        public fun lineTo(x: Double, y: Double): Builder =
            apply { segments += LineTo(x, y) }

        public fun cubicTo(
            x1: Double,
            y1: Double,
            x2: Double,
            y2: Double,
            x: Double,
            y: Double,
        ): Builder = apply { segments += CubicTo(x1, y1, x2, y2, x, y) }

        /** Quadratic Bezier from (x0, y0), stored as its cubic equivalent. */
        public fun quadTo(x0: Double, y0: Double, cx: Double, cy: Double, x: Double, y: Double): Builder {
            // Each cubic control point lies two thirds of the way from an endpoint toward the
            // quadratic control point. For example, from (0,0) with control (3,0) to (3,3), the
            // cubic controls are (2,0) and (3,1).
            val k = 2.0 / 3.0
            return cubicTo(x0 + k * (cx - x0), y0 + k * (cy - y0), x + k * (cx - x), y + k * (cy - y), x, y)
        }

        public fun close(): Builder = apply { segments += Close }

        /**
         * Copies the list so that later builder calls do not change paths that were already built.
         */
        public fun build(): Path = Path(segments.toList())
    }

    public companion object {
        /** Cubic-Bezier circle approximation constant. */
        private const val KAPPA: Double = 0.5522847498307936

        /** A circle at (cx, cy) with radius [r]. */
        public fun circle(cx: Double, cy: Double, r: Double): Path {
            // Each quarter arc places its control points r times KAPPA along the tangents, so with
            // r = 10, k is about 5.52.
            val k = KAPPA * r
            return Builder()
                .moveTo(cx + r, cy)
                .cubicTo(cx + r, cy + k, cx + k, cy + r, cx, cy + r)
                .cubicTo(cx - k, cy + r, cx - r, cy + k, cx - r, cy)
                .cubicTo(cx - r, cy - k, cx - k, cy - r, cx, cy - r)
                .cubicTo(cx + k, cy - r, cx + r, cy - k, cx + r, cy)
                .close()
                .build()
        }

        /** An open or closed polyline through [points]. */
        public fun polyline(points: List<Pair<Double, Double>>, closed: Boolean = false): Path {
            // An empty list throws IllegalArgumentException here, because the first point is
            // needed for the initial move.
            require(points.isNotEmpty())
            val b = Builder().moveTo(points[0].first, points[0].second)
            for (i in 1 until points.size) b.lineTo(points[i].first, points[i].second)
            if (closed) b.close()
            return b.build()
        }

        /** An axis-parallel rectangle path. */
        public fun rect(x: Double, y: Double, width: Double, height: Double): Path = Builder()
            .moveTo(x, y)
            .lineTo(x + width, y)
            .lineTo(x + width, y + height)
            .lineTo(x, y + height)
            .close()
            .build()
    }
}
