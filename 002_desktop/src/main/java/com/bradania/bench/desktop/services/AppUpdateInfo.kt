package com.bradania.bench.desktop.services

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The service's update answer: thresholds, the download address and messages by language tag. */
@Serializable
data class AppUpdateInfo(
    val latestVersion: String? = null,
    val minimumVersion: String? = null,
    val latestBuild: Int? = null,
    val minimumBuild: Int? = null,
    val url: String? = null,
    val messages: Map<String, String>? = null,
) {
    /** The message for [tag], else its language, else English. */
    fun messageFor(tag: String): String? {
        val all = messages ?: return null
        return all[tag] ?: all[tag.substringBefore('-')] ?: all["en"]
    }

    companion object {
        private val VERSION = Regex("""\d+\.\d+\.\d+""")
        private val JSON = Json { ignoreUnknownKeys = true; coerceInputValues = true }

        fun isVersion(s: String?): Boolean = s != null && VERSION.matches(s)

        /** Compares X.Y.Z numerically, part by part. */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        /** The answer, with versions that are not X.Y.Z dropped; null when it is not an answer. */
        fun decode(text: String): AppUpdateInfo? =
            runCatching { JSON.decodeFromString(serializer(), text) }.getOrNull()?.let {
                it.copy(
                    latestVersion = it.latestVersion?.takeIf(::isVersion),
                    minimumVersion = it.minimumVersion?.takeIf(::isVersion),
                )
            }
    }
}
