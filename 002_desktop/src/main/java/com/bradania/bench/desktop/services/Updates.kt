package com.bradania.bench.desktop.services

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Visible auto-update of the desktop app (see [AppUpdateChecker]).
 *
 * [update] only opens the download target for the client's platform.
 */
class Updates(
    private val checker: AppUpdateChecker,
    private val client: ClientInfo,
    private val openUrl: (String) -> Unit,
) {
    /**
     * Both flows are seeded from the checker at construction. decided changes only in refresh.
     */
    private val decided = MutableStateFlow(checker.decision)
    val decision: StateFlow<AppUpdatePolicy.Decision> = decided

    /** The decision to show as a notice, until it is dismissed. */
    private val told = MutableStateFlow(checker.notice)
    val notice: StateFlow<AppUpdatePolicy.Decision?> = told

    /** The current message for a language tag, taken from the cached update info. */
    fun message(languageTag: String): String? = checker.cachedInfo?.messageFor(languageTag)

    /** Checks for an update if the last check is stale, then refreshes the state. */
    suspend fun checkIfStale() {
        // A failed check stays silent.
        runCatching { checker.checkIfStale() }
        // Runs even when the check throws, so both flows match the checker after every call.
        refresh()
    }

    /** Reloads decision and notice from the checker. */
    fun refresh() {
        decided.value = checker.decision
        told.value = checker.notice
    }

    /** Dismisses the current notice with the checker and hides it. */
    fun dismiss() {
        // With no notice showing, the checker is not called.
        val decision = told.value ?: return
        checker.dismiss(decision)
        // Hidden at once. A later refresh shows whatever checker.notice then returns.
        told.value = null
    }

    /** Takes the offered release: opens the download target for the client's OS and architecture. */
    fun update(decision: AppUpdatePolicy.Decision = decided.value) {
        // By default this uses the latest decision, which may differ from the notice being shown.
        openUrl(AppUpdate.target(decision.url, client.os, client.arch))
    }

    companion object {
        /** The update service for this client, or `null` if the client version is not a valid version. */
        fun of(
            store: ServiceStore,
            client: ClientInfo,
            apiBase: String,
            http: Http,
            openUrl: (String) -> Unit,
        ): Updates? {
            // Returns before any checker or store adapter is built.
            if (!AppUpdateInfo.isVersion(client.version)) return null
            // A build string that is not an integer is passed as null.
            val checker =
                AppUpdateChecker(
                    UpdateStore(store),
                    AppUpdate.platform(client.os),
                    client.version,
                    client.build.toIntOrNull(),
                    AppUpdate.source(http, AppUpdate.endpoint(apiBase), client),
                )
            return Updates(checker, client, openUrl)
        }
    }
}
