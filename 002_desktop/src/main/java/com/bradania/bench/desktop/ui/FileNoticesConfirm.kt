/*
 * Adapts RecordDesk.confirmDraft into a suspending no-argument function value that callers can
 * invoke directly.
 */
package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.RecordDesk

/**
 * Confirms the desk's current draft.
 */
internal class FileNoticesConfirm(private val desk: RecordDesk) : suspend () -> Unit {
    override suspend fun invoke() {
        desk.confirmDraft()
    }
}
