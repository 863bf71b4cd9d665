package com.bradania.bench.desktop.account

/** Where a purchase stands. */
enum class Step { Buying, Waiting, Restoring }
