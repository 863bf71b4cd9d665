package com.bradania.bench.desktop.services

import com.bradania.family.FamilyDownloadSystem
import com.bradania.family.FamilyPlatform
import com.bradania.family.FamilyProduct
import com.bradania.family.FamilyProductList
import com.bradania.family.FamilyProducts
import com.bradania.family.FamilyText
import com.bradania.family.FamilyTextField
import com.bradania.family.FamilyTextPrecedence

/**
 * Bench's view of the shared family catalog: bundled data merged with the remote list,
 * listed for the desktop with Bench as the current app.
 */
object BradaniaApps {
    const val CURRENT = "bench"

    val PRECEDENCE: FamilyTextPrecedence = FamilyTextPrecedence.BUNDLED_WINS

    /**
     * Bundled products are merged with the remote list before being listed for Bench on the
     * desktop.
     */
    fun listed(remote: FamilyProductList?): List<FamilyProduct> =
        FamilyProducts.listed(FamilyProducts.merged(FamilyProducts.bundled, remote), CURRENT, FamilyPlatform.DESKTOP)

    /**
     * Any value other than "macos" or "windows", including an empty one, maps to LINUX.
     */
    fun downloadSystem(os: String): FamilyDownloadSystem = when (os) {
        "macos" -> FamilyDownloadSystem.MAC
        "windows" -> FamilyDownloadSystem.WINDOWS
        else -> FamilyDownloadSystem.LINUX
    }

    fun page(product: FamilyProduct, os: String): String? {
        val page = product.desktopPage(downloadSystem(os)) ?: return null
        // A page that AppUpdate.opens rejects is treated like a missing one: both yield null.
        return page.takeIf(AppUpdate::opens)
    }

    /** Resolves a product text for the language; `own` supplies Bench's own texts per product id and field. */
    fun text(
        product: FamilyProduct,
        field: FamilyTextField,
        languageTag: String,
        own: (productId: String, field: FamilyTextField) -> String?,
    ): String = product.text(field, FamilyText.languageKeys(languageTag), PRECEDENCE) { own(product.id, it) }
}
