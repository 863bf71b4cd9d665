package com.bradania.bench.desktop.state

import kotlinx.serialization.Serializable

/** How the window looks: as the system does, or always light or dark. */
@Serializable
enum class Appearance { System, Light, Dark }
