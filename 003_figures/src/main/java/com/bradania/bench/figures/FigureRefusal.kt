package com.bradania.bench.figures

import kotlinx.serialization.Serializable

/**
 * A figure that refused to emit.
 *
 * @property figure the name of the figure that refused.
 * @property step which step refused.
 * @property reason the refusal's machine identifier.
 * @property detail the refusal's human-readable diagnostic.
 * @property place where the refusal happened; absent when unknown.
 * @property values the refusal's values, rendered to strings.
 */
@Serializable
data class FigureRefusal(
    val figure: String,
    val step: Refusal.Step,
    val reason: String,
    val detail: String,
    val place: String? = null,
    val values: Map<String, String> = emptyMap(),
)
