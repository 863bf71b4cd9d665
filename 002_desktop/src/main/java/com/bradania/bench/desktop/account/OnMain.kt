package com.bradania.bench.desktop.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a state mutation on the UI thread. */
internal suspend fun <T> onMain(block: suspend () -> T): T = withContext(Dispatchers.Main) { block() }
