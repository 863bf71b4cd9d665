package com.bradania.bench.desktop.services

import java.net.URI
import java.util.UUID

object ObservabilityConfig {

    /**
     * Strukturelle Prüfung der Diagnose-App-ID: muss eine UUID in ihrer 36-stelligen Form sein,
     * sonst gilt sie als unkonfiguriert (null).
     */
    fun validAppId(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { v ->
                runCatching { UUID.fromString(v) }.getOrNull()
                    ?.takeIf { v.length == 36 }
                    ?.let { v }
            }

    /**
     * Strukturelle Prüfung des Absturz-DSN: muss der Form `https://<key>@<host>` folgen,
     * wobei der Host einen Punkt enthält, sonst gilt er als unkonfiguriert (null).
     */
    fun validDsn(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { v ->
                val uri = runCatching { URI(v) }.getOrNull() ?: return null
                if (uri.scheme != "https") return null
                val userInfo = uri.rawUserInfo
                // The key sits in the user-info part; a DSN without one, or with an empty one
                // before "@", is unconfigured.
                if (userInfo.isNullOrEmpty()) return null
                val host = uri.host ?: return null
                if (!host.contains('.')) return null
                // Returns the trimmed input itself, not a normalized URI.
                v
            }
}
