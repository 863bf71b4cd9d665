package com.bradania.bench.desktop.account

import java.awt.Desktop
import java.net.URI

/** Opens a URL in the user's own browser. */
object Browser {
    /**
     * Hands [url] to the system browser and tells whether it was accepted.
     * On Linux `xdg-open` is tried first, then AWT's `Desktop.browse`, and
     * last a platform launcher (`open` on macOS, `rundll32` on Windows).
     */
    fun open(url: String): Boolean {
        // Only https links are handed on; a scheme of a different case is refused too.
        if (!url.startsWith("https://")) return false
        // A link that java.net.URI cannot parse is refused before any launcher is started.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val os = BradaniaServer.desktopOs()

        // Success here only means xdg-open started; its exit status is not checked.
        if (os == "linux" && runCatching { ProcessBuilder("xdg-open", url).redirectErrorStream(true).start() }.isSuccess) {
            return true
        }

        // getDesktop throws on a headless system; that becomes null, so the platform launchers
        // below still run.
        val desktop = runCatching {
            Desktop.getDesktop().takeIf {
                Desktop.isDesktopSupported() && it.isSupported(Desktop.Action.BROWSE)
            }
        }.getOrNull()
        if (desktop != null && runCatching { desktop.browse(uri) }.isSuccess) {
            return true
        }

        val command = when (os) {
            "macos" -> listOf("open", url)
            "windows" -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            else -> return false
        }
        return runCatching { ProcessBuilder(command).start() }.isSuccess
    }
}
