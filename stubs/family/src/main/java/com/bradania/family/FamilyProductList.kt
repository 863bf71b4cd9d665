// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import kotlinx.serialization.Serializable

/** The family catalogue: the products in the order they are shown. The remote list is served in this form. */
@Serializable
data class FamilyProductList(val products: List<FamilyProduct> = emptyList()) {
    fun encode(): String = FamilyJson.encodeToString(serializer(), this)

    companion object {
        /** @throws IllegalArgumentException when [text] is not a catalogue. */
        fun decode(text: String): FamilyProductList = FamilyJson.decodeFromString(serializer(), text)
    }
}
