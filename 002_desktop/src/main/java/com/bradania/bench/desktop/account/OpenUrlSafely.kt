package com.bradania.bench.desktop.account

/** Opens [url]; a failure counts as not opened. */
internal fun Account.openUrlSafely(url: String): Boolean =
    runCatching { openUrl(url) }.getOrDefault(false)
