package com.bradania.bench.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.bench.desktop.account.Account
import com.bradania.bench.desktop.account.CodeResult

/** Checks the typed-in family code. */
private suspend fun checkTypedCode(
    account: Account,
    checking: MutableState<Boolean>,
    typed: MutableState<String>,
    result: MutableState<CodeResult?>,
) {
    checking.value = true
    // typed.value is read once here, so edits during the check go unsent.
    result.value = account.checkFamilyCode(typed.value)
    checking.value = false
}
