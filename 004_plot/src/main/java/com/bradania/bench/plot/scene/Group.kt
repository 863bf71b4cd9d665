package com.bradania.bench.plot.scene

/**
 * A container that can clip its children to [clip]. [clip] being non-null **is** the
 * clipping decision — no extra flag to forget.
 */
data class Group(override val id: String?, val children: List<Node>, val clip: Rect? = null) : Node
