package com.bradania.bench.plot.scene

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
