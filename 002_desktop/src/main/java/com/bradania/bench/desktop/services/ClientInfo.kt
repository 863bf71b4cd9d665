package com.bradania.bench.desktop.services

/**
 * The identity a request carries: the platform, version and build number, plus the
 * CPU architecture where the host reports one.
 */
data class ClientInfo(
    val os: String,
    /** The app version. */
    val version: String,
    /** The build number. */
    val build: String,
    /** The CPU architecture, empty when unknown. */
    val arch: String = "",
) {
    /** The header value in the shape `<platform>/<version> (<build>)`. */
    val header: String get() = "${AppUpdate.platform(os)}/$version ($build)"

    companion object {
        /** Maps a raw `os.name` value to `macos`, `windows` or `linux`. */
        fun desktopOs(osName: String): String {
            val name = osName.lowercase()
            // Mac and darwin are tested first because "darwin" contains "win". Any name that is
            // not recognised counts as linux.
            return when {
                "mac" in name || "darwin" in name -> "macos"
                "win" in name -> "windows"
                else -> "linux"
            }
        }
    }
}
