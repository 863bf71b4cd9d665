package com.bradania.bench.workbench

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

// How long each beat waits, in one place.
internal data class Timing(
    val savePause: Duration = 800.milliseconds,
    val oneStep: Duration = 1500.milliseconds,
    val lookEvery: Duration = 2.seconds,
    val settle: Duration = 150.milliseconds,
)
