package com.bradania.bench.desktop.account

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What the device presents for the family price: an accepted code and/or another edition's licence. */
data class FamilyProofs(val code: String?, val deviceProof: String?) {
    fun json(): JsonObject = buildJsonObject {
        code?.let { put("code", it) }
        deviceProof?.let { put("deviceProof", it) }
    }

    // The proofs themselves stay out of logs.
    override fun toString(): String = "FamilyProofs(code=${code != null}, deviceProof=${deviceProof != null})"
}
