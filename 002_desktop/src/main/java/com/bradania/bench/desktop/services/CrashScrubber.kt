package com.bradania.bench.desktop.services

/** Takes the machine's home folder and the user's name out of crash text. */
object CrashScrubber {
    /** The anchors to scrub: the home folder path and the account name. */
    data class Environment(val home: String?, val user: String?) {
        companion object {
            fun of(home: String?, user: String?): Environment =
                Environment(home?.trimEnd('/', '\\')?.takeIf { it.length > 1 }, user?.takeIf { it.isNotBlank() })
        }
    }

    fun scrub(text: String, env: Environment): String {
        var out = text
        env.home?.let { out = out.replace(it, "~") }
        env.user?.let { out = out.replace(Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(it) + "(?![\\p{L}\\p{N}])"), "<user>") }
        return out
    }
}
