// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

/** The catalogue that ships with the app, and how it meets the remote one. */
object FamilyProducts {
    /**
     * The products known when this build was made, with plain English names and lines and no download
     * pages (the remote list brings those).
     */
    val bundled: FamilyProductList = FamilyProductList(
        listOf(
            product("bench", "Bench", "Plan, run and judge experiments from a prediction."),
            product("read", "Read", "Read papers and send passages to your records."),
            product("zotero", "Bradania for Zotero", "Find quoted passages in your Zotero library."),
            product("mendeley", "Bradania for Mendeley", "Find quoted passages in your Mendeley library."),
            product("latex", "Bradania for LaTeX", "Cite passages in LaTeX with their page and words."),
            product("check", "Check", "Check a manuscript's citations against their sources."),
            product("scout", "Scout", "Follow new papers on the questions you study."),
            product("word", "Bradania for Word", "Cite passages in Word with their page and words."),
        ),
    )

    private fun product(id: String, name: String, line: String) = FamilyProduct(
        id = id,
        platforms = setOf(FamilyPlatform.DESKTOP),
        texts = mapOf(
            FamilyTextField.NAME to mapOf(FamilyText.FALLBACK to name),
            FamilyTextField.LINE to mapOf(FamilyText.FALLBACK to line),
        ),
    )

    /**
     * [bundled] met with [remote]: the remote products first, in the remote order, then the bundled ones
     * the remote list does not name. A product in both keeps the bundled texts and adds the remote ones
     * beside them; the remote platforms replace the bundled ones when given, and the remote pages
     * replace the bundled ones per system. Without a remote list, [bundled] as it is.
     */
    fun merged(bundled: FamilyProductList, remote: FamilyProductList?): FamilyProductList {
        remote ?: return bundled
        val known = bundled.products.associateBy { it.id }
        val fromRemote = remote.products.distinctBy { it.id }.map { r ->
            val b = known[r.id]
            FamilyProduct(
                id = r.id,
                platforms = r.platforms.ifEmpty { b?.platforms.orEmpty() },
                pages = b?.pages.orEmpty() + r.pages,
                texts = b?.texts.orEmpty(),
                remoteTexts = r.texts,
            )
        }
        val named = fromRemote.mapTo(HashSet()) { it.id }
        return FamilyProductList(fromRemote + bundled.products.filter { it.id !in named })
    }

    /** The products of [list] to show in app [current] on [platform]: all but [current], in order. */
    fun listed(list: FamilyProductList, current: String, platform: FamilyPlatform): List<FamilyProduct> =
        list.products.filter { it.id != current && platform in it.platforms }
}
