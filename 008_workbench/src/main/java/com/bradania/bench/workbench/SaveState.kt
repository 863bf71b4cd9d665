/*
 * Names five saving states as singleton objects; only Failed carries data, a Message kept in why.
 */
package com.bradania.bench.workbench

/** Where saving the work stands. */
sealed interface SaveState {
    data object Saved : SaveState
    data object Saving : SaveState
    data object Pending : SaveState
    data object Waiting : SaveState
    data class Failed(val why: Message) : SaveState
}
