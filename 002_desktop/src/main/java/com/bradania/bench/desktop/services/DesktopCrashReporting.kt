package com.bradania.bench.desktop.services

import io.sentry.Sentry

/**
 * This is the Sentry-backed reporter. It starts only with a valid DSN, the build's sending flag
 * and the guard's approval.
 */
class DesktopCrashReporting(
    private val client: ClientInfo,
    private val dsn: String,
    private val isRelease: Boolean,
    private val sendingEnabled: Boolean,
    private val debug: Boolean,
) : CrashReporting {

    @Volatile
    var isReady: Boolean = false
        private set

    /** The DSN when reporting may start; null when it is invalid, sending is disabled or the guard does not let it start. */
    val allowedDsn: String? get() = ObservabilityConfig.validDsn(dsn)
        ?.takeIf { sendingEnabled && SentryDsnGuard.mayStart(it, isRelease) }

    /** Start or stop the SDK to follow [allowed]; idempotent, and a Sentry fault is swallowed. */
    @Synchronized
    override fun apply(allowed: Boolean) {
        // The getter is re-evaluated on each read. It is read once so that both branches judge the
        // same value.
        val validDsn = allowedDsn
        if (allowed && validDsn != null && !isReady) {
            runCatching {
                Sentry.init { options ->
                    SentryScrubber.configure(
                        options,
                        validDsn,
                        "$SENTRY_RELEASE_PREFIX@${client.version}+${client.build}",
                        if (isRelease) "production" else "debug",
                        debug,
                    )
                    // Tag every event with the surface and OS it came from.
                    options.setTag("platform", "desktop")
                    options.setTag("os", client.os)
                }
            }.onSuccess { isReady = true }
        } else if ((!allowed || validDsn == null) && isReady) {
            runCatching { Sentry.close() }
            // The flag is cleared even when close throws, so a later apply initialises again.
            isReady = false
        }
    }

    companion object {
        private const val SENTRY_RELEASE_PREFIX = "com.bradania.bench"
    }
}
