package com.bradania.bench.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.bench.desktop.account.Account
import com.bradania.bench.desktop.account.IssuedCode

/** Issues a family code for another device. */
private suspend fun issueCodeForAnotherDevice(
    account: Account,
    asking: MutableState<Boolean>,
    issued: MutableState<IssuedCode?>,
) {
    // Set before the suspending call so the flag stays true while issuing.
    asking.value = true
    issued.value = account.issueFamilyCode()
    asking.value = false
}
