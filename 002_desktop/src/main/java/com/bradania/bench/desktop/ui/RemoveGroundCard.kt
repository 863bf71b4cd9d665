package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.Grounds
import com.bradania.bench.desktop.state.RecordDesk

/** Remove one ground block from a field. */
suspend fun removeGroundCard(desk: RecordDesk, field: Field, block: Grounds.Block) {
    // This suspends until the desk finishes, so call it from a coroutine.
    desk.removeGround(field, block)
}
