package com.bradania.bench.workbench

/** dreptul de export: permis ori nu */
sealed interface ExportRight {
    /**
     * True for Free, FreeAgain and Pro; only NeedsPro forbids the export.
     */
    fun isAllowed(): Boolean

    /** export gratuit, permis */
    data class Free(val ordinal: Int, val of: Int) : ExportRight {
        override fun isAllowed() = true
    }

    /** export gratuit încă o dată, permis */
    data class FreeAgain(val ordinal: Int, val of: Int) : ExportRight {
        override fun isAllowed() = true
    }

    /** exportul cere Pro; nepermis */
    data class NeedsPro(val of: Int) : ExportRight {
        override fun isAllowed() = false
    }

    /** Pro; mereu permis */
    data object Pro : ExportRight {
        override fun isAllowed() = true
    }
}
