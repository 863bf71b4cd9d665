package com.bradania.bench.desktop

/**
 * Desktop-local build facts: version/build for the About sheet and the
 * observability id/env values.
 */
object DesktopBuild {
    /**
     * VERSION and BUILD feed the ClientInfo stamp built in DesktopServices.create,
     * and the account and app made in main.
     */
    const val VERSION = "1.0.0"
    const val BUILD = "1"
    const val TELEMETRYDECK_APP_ID = "YOUR_TELEMETRYDECK_APP_ID"
    const val SENTRY_DSN = "YOUR_SENTRY_DSN"

    /** Build-time observability debug switch; off by default. */
    const val OBSERVABILITY_DEBUG = false
}
