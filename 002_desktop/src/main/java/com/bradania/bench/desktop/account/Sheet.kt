package com.bradania.bench.desktop.account

/** The panel shown: the account, or a purchase. */
enum class Sheet { ACCOUNT, PURCHASE }
