package com.bradania.bench.desktop.services

/**
 * Starts or stops crash reporting to follow the sharing switch.
 */
interface CrashReporting {
    /**
     * False stops reporting that is running. True starts it when possible.
     */
    fun apply(allowed: Boolean)
}
