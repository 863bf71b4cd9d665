package com.bradania.bench.desktop.state

/** One cited key in a section, with the paragraph it stands in and its marks. */
data class Citation(
    val key: String,
    val locator: String?,
    val quote: String?,
    val ground: Ground,
    val paragraph: String,
    val markLines: List<String>,
) {
    /** The page the locator names, as in "p. 5" or "pp. 5-7", or null when it names none. */
    val page: String?
        get() = locator?.let { PAGE.matchEntire(it.trim())?.groupValues?.get(1) }

    private companion object {
        val PAGE = Regex("""(?i)(?:pp?|pages?)\.?\s*(\S.*)""")
    }
}
