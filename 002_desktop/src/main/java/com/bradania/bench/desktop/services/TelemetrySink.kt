package com.bradania.bench.desktop.services

/**
 * One telemetry endpoint. `start` and `stop` control the lifecycle; `signal` sends one
 * named signal with its parameters.
 */
interface TelemetrySink {
    fun start(appId: String, testMode: Boolean, user: String)

    fun stop()

    fun signal(name: String, parameters: Map<String, String>)
}
