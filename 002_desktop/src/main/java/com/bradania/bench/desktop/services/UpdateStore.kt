/*
 * Backs each property of the update checker's store with one field of the persisted service state:
 * reads take the current state snapshot, and writes go through the store's change, copying the
 * state with only that field replaced.
 */
package com.bradania.bench.desktop.services

/** Adapter from the persisted `ServiceState` fields to the store of `AppUpdateChecker`. */
internal class UpdateStore(private val store: ServiceStore) : AppUpdateChecker.Store {
    override var checkedAtMillis: Long?
        get() = store.state.value.updateCheckedAt
        set(value) {
            // Null is written through unchanged, so assigning null clears the stored time.
            store.change { it.copy(updateCheckedAt = value) }
        }
    override var answer: String?
        get() = store.state.value.updateAnswer
        set(value) {
            store.change { it.copy(updateAnswer = value) }
        }
    override var dismissed: String?
        get() = store.state.value.updateDismissed
        set(value) {
            store.change { it.copy(updateDismissed = value) }
        }
    override var answeredAtMillis: Long?
        get() = store.state.value.updateAnsweredAt
        set(value) {
            store.change { it.copy(updateAnsweredAt = value) }
        }
}
