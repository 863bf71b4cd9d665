package com.bradania.bench.desktop.state

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a file missing a field still decodes.
 */
@Serializable
data class Settings(
    val language: String? = null,
    val appearance: Appearance = Appearance.System,
    val recent: List<RecentStudy> = emptyList(),
    val window: WindowPlace? = null,
    val reopen: Boolean = false,
    val showRecordsToReaders: Boolean = true,
)
