package com.bradania.bench.desktop.services

// SentryDsnGuard.kt — bindet den Absturzbericht an sein eigenes Benchs-Projekt.

object SentryDsnGuard {

    /**
     * SHA-256 des formalen Projektschlüssels, d.h. Leerzeichen, Schema, Anmeldedaten
     * und nachgestellte Schrägstriche entfernt, kleingeschrieben.
     */
    const val EXPECTED_PROJECT_DIGEST =
        "e266fda40a2ffa4f0c96b9910930f7632aa3dbe2a73af4cd4696fc8f1337f236"

    /** Normalisiert nur Formen, die dasselbe Sentry-Projekt referenzieren; andere ändern den Wert. */
    fun project(dsn: String): String =
        dsn.filterNot(Char::isWhitespace)
            .replaceFirst(Regex("^[A-Za-z]+://"), "")
            .replaceFirst(Regex("^[^@/]*@"), "")
            .replace(Regex("/+$"), "")
            .lowercase()

    /** Ob der DSN auf das erwartete Projekt zeigt. */
    fun isBenchs(dsn: String): Boolean =
        sha256(project(dsn)) == EXPECTED_PROJECT_DIGEST

    /** Debug bewusst offen, Release an exakt dieses Zielprojekt gebunden. */
    fun mayStart(dsn: String, isRelease: Boolean): Boolean =
        !isRelease || isBenchs(dsn)
}
