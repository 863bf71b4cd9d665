// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a family product runs. */
@Serializable
enum class FamilyPlatform {
    @SerialName("desktop") DESKTOP,
    @SerialName("mobile") MOBILE,
    @SerialName("web") WEB,
}

/** The desktop system a download page is for. */
@Serializable
enum class FamilyDownloadSystem {
    @SerialName("mac") MAC,
    @SerialName("windows") WINDOWS,
    @SerialName("linux") LINUX,
}

/** The texts a product has: its name and a one-line description. */
@Serializable
enum class FamilyTextField {
    @SerialName("name") NAME,
    @SerialName("line") LINE,
}

/** Which catalogue text wins where the bundled and the remote list both have one. */
enum class FamilyTextPrecedence { BUNDLED_WINS, REMOTE_WINS }
