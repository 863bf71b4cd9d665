package com.bradania.bench.figures

import kotlinx.serialization.Serializable

/**
 * A location given by an optional `group` and `condition`; both default to null.
 */
@Serializable
data class Place(val group: String? = null, val condition: String? = null)
