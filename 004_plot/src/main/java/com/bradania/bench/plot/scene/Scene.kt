package com.bradania.bench.plot.scene

import com.bradania.bench.plot.text.FontFace
import kotlin.math.abs

/**
 * The scene graph: a page of [widthPt] by [heightPt] with a [root] group.
 */
public class Scene(
    public val widthPt: Double,
    public val heightPt: Double,
    public val root: Group,
    public val background: Color? = Color.white,
    public val title: String? = null,
) {
    init {
        // NaN fails the > 0 test, and the abs bound rejects infinity.
        require(
            widthPt > 0 && heightPt > 0 &&
                abs(widthPt) <= Double.MAX_VALUE && abs(heightPt) <= Double.MAX_VALUE,
        ) { "page size must be positive" }
    }

    /** Visits every node, depth-first; groups before their children. */
    public fun walk(visit: (Node) -> Unit) {
        fun go(n: Node) {
            visit(n)
            if (n is Group) n.children.forEach(::go)
        }
        go(root)
    }

    /** The first node with the given [Node.id], or null. */
    public fun find(id: String): Node? {
        var hit: Node? = null
        walk {
            // The hit == null guard keeps the first match in walk order. The walk still visits
            // every node.
            if (hit == null && it.id == id) hit = it
        }
        return hit
    }

    /**
     * Every font referenced by text in this scene, deduplicated by key, in first-seen order.
     */
    public val fonts: List<FontFace> by lazy {
        // Insertion order gives first-seen order, and putIfAbsent keeps the first face seen for
        // each key. The list is built once, on first access.
        val seen = LinkedHashMap<String, FontFace>()
        walk { n ->
            if (n is Text) for (s in n.spans) seen.putIfAbsent(s.face.key, s.face)
        }
        seen.values.toList()
    }
}

/**
 * Prepends [prefix] to every id under this node and shifts its coordinates by ([dx], [dy]) pt.
 */
fun Node.moved(dx: Double, dy: Double, prefix: String): Node {
    // Captures dx and dy from the enclosing call, so rectangles and clips shift by the same offset
    // as the nodes.
    fun Rect.moved() = copy(x = x + dx, y = y + dy)
    // Nodes without an id stay without one. Each node's own id gets the prefix exactly once, even
    // in nested groups.
    val movedId = id?.let { prefix + it }
    // This is an expression with no else branch, so a new node type fails to compile until it is
    // handled here.
    return when (val n = this) {
        is Group -> Group(movedId, n.children.map { it.moved(dx, dy, prefix) }, n.clip?.moved())
        is Line -> n.copy(id = movedId, x1 = n.x1 + dx, y1 = n.y1 + dy, x2 = n.x2 + dx, y2 = n.y2 + dy)
        is RectNode -> n.copy(id = movedId, rect = n.rect.moved())
        is Shape -> n.copy(id = movedId, path = n.path.moved(dx, dy))
        is Marker -> n.copy(id = movedId, x = n.x + dx, y = n.y + dy)
        is Text -> n.copy(id = movedId, x = n.x + dx, y = n.y + dy)
    }
}
