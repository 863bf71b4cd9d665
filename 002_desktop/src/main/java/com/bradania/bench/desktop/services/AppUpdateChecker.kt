package com.bradania.bench.desktop.services

/**
 * Asks the service for the current release at most every [AppUpdatePolicy.CHECK_INTERVAL_MILLIS],
 * keeps the raw answer in [store] and decides from it.
 */
class AppUpdateChecker(
    private val store: Store,
    val platform: String,
    private val version: String,
    private val build: Int?,
    private val source: suspend () -> String?,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    interface Store {
        var checkedAtMillis: Long?
        var answer: String?
        var dismissed: String?
        var answeredAtMillis: Long?
    }

    /** The last answer kept, if it reads. */
    val cachedInfo: AppUpdateInfo? get() = store.answer?.let(AppUpdateInfo::decode)

    val decision: AppUpdatePolicy.Decision
        get() = cachedInfo?.let { AppUpdatePolicy.decide(version, build, it) } ?: AppUpdatePolicy.Decision.NONE

    /** The decision to show: none for NONE, and a recommended one only until it is dismissed. */
    val notice: AppUpdatePolicy.Decision?
        get() = decision.takeIf {
            it.kind == AppUpdatePolicy.Kind.REQUIRED ||
                (it.kind == AppUpdatePolicy.Kind.RECOMMENDED && store.dismissed != it.noticeKey)
        }

    suspend fun checkIfStale() {
        val now = clock()
        if (!AppUpdatePolicy.isStale(store.checkedAtMillis, now)) return
        store.checkedAtMillis = now
        val text = source() ?: return
        if (AppUpdateInfo.decode(text) == null) return
        store.answer = text
        store.answeredAtMillis = now
    }

    fun dismiss(decision: AppUpdatePolicy.Decision) {
        store.dismissed = decision.noticeKey
    }
}
