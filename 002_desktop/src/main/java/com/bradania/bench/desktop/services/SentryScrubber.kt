/*
 * Configures Sentry and cleans each event before it is sent. setEnvironment supplies the home
 * folder and user name, and beforeSend runs scrub, which clears user and server name and passes
 * message, exception and breadcrumb texts through CrashScrubber.
 */
package com.bradania.bench.desktop.services

import io.sentry.SentryEvent
import io.sentry.SentryOptions

/** Sets up Sentry so that no event leaves with the user's paths or name in it. */
object SentryScrubber {
    /**
     * Until setEnvironment runs, both anchors are null, and scrub only clears the user and server
     * name.
     */
    @Volatile
    private var environment = CrashScrubber.Environment(null, null)

    fun setEnvironment(env: CrashScrubber.Environment) {
        environment = env
    }

    /**
     * The environment parameter is Sentry's environment name and is unrelated to the scrub field.
     */
    fun configure(options: SentryOptions, dsn: String, release: String, environment: String, debug: Boolean) {
        options.dsn = dsn
        options.release = release
        options.environment = environment
        options.isDebug = debug
        options.isSendDefaultPii = false
        options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> scrub(event) }
    }

    fun scrub(event: SentryEvent): SentryEvent {
        // Read once so that one event is scrubbed against one environment.
        val env = environment
        event.user = null
        event.serverName = null
        event.message?.let { m ->
            m.formatted = m.formatted?.let { CrashScrubber.scrub(it, env) }
            m.message = m.message?.let { CrashScrubber.scrub(it, env) }
        }
        event.exceptions?.forEach { e -> e.value = e.value?.let { CrashScrubber.scrub(it, env) } }
        event.breadcrumbs?.forEach { b -> b.message = b.message?.let { CrashScrubber.scrub(it, env) } }
        return event
    }
}
