package com.bradania.bench.plot.scene

/**
 * One drawable item in a scene. [id] is an optional identifier for the item.
 *
 * A sealed tree makes "add a primitive" a single, compiler-enforced code path: a new
 * primitive is a new [Node] variant plus a `when` arm wherever nodes are matched.
 */
sealed interface Node {
    /**
     * Null when the item has no identifier.
     */
    val id: String?
}
