package com.bradania.bench.desktop.account

import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Checks a signed licence, `base64url(payload).base64url(signature)`, against the Ed25519 public
 * [key] it holds. The payload is `{userId, edition, product, bought}`. Without a key nothing verifies.
 */
class LicenceVerifier(private val key: PublicKey?) {
    /** A licence that verified: [bought] tells a paid licence from any other grant. */
    data class Verified(val bought: Boolean)

    /** This edition's Pro licence for [userId], or null. */
    fun verify(licence: String, userId: String): Verified? {
        val payload = payload(licence) ?: return null
        if (payload.string("userId") != userId) return null
        if (payload.string("edition") != EDITION || payload.string("product") != "pro") return null
        return Verified((payload["bought"] as? JsonPrimitive)?.booleanOrNull == true)
    }

    /** The edition whose bought Pro this licence proves, or null. */
    fun boughtProEdition(licence: String): String? {
        val payload = payload(licence) ?: return null
        if (payload.string("product") != "pro") return null
        if ((payload["bought"] as? JsonPrimitive)?.booleanOrNull != true) return null
        return payload.string("edition")
    }

    private fun payload(licence: String): JsonObject? {
        val key = key ?: return null
        val parts = licence.trim().split('.')
        if (parts.size != 2) return null
        return runCatching {
            val decoder = Base64.getUrlDecoder()
            val body = decoder.decode(parts[0])
            val check = Signature.getInstance("Ed25519")
            check.initVerify(key)
            check.update(body)
            if (!check.verify(decoder.decode(parts[1]))) return null
            Json.parseToJsonElement(body.decodeToString()) as? JsonObject
        }.getOrNull()
    }

    companion object {
        const val EDITION = "bench"

        /** The production key is not part of this tree, so every licence is refused. */
        val PRODUCTION: LicenceVerifier = LicenceVerifier(null)
    }
}
