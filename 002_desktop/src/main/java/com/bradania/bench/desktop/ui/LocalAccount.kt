package com.bradania.bench.desktop.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.bradania.bench.desktop.account.Account

/** The signed-in account, provided by Main; null where there is none (tests, previews). */
val LocalAccount: ProvidableCompositionLocal<Account?> = staticCompositionLocalOf { null }
