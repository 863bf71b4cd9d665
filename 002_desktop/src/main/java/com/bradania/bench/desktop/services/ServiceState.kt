package com.bradania.bench.desktop.services

import kotlinx.serialization.Serializable

/**
 * Persisted service settings + anonymous-analytics identity.
 */
@Serializable
data class ServiceState(
    val shareUsage: Boolean = true,
    val analyticsId: String? = null,
    val firstDay: String? = null,
    val newInstallSent: Boolean = false,
    val updateCheckedAt: Long? = null,
    val updateAnswer: String? = null,
    val updateAnsweredAt: Long? = null,
    val updateDismissed: String? = null,
    val familyCheckedAt: String? = null,
)
