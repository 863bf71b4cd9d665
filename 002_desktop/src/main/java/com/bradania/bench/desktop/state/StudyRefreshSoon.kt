package com.bradania.bench.desktop.state

/** Calls [Study.refreshSoon] on the given study. */
private class StudyRefreshSoon(
    private val receiver: Study,
) : () -> Unit {
    /**
     * Each call triggers exactly one refreshSoon on the study fixed at construction.
     */
    override fun invoke() {
        receiver.refreshSoon()
    }
}
