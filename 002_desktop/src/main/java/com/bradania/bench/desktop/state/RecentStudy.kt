package com.bradania.bench.desktop.state

import kotlinx.serialization.Serializable

/** One recent study, by its path and its title. */
@Serializable
data class RecentStudy(val path: String, val title: String)
