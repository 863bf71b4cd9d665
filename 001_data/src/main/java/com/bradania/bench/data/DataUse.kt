package com.bradania.bench.data

/**
 * A figure together with the recipe it was made with and the SHA-256 of its data.
 */
data class DataUse(
	val figure: String,
	val recipe: String,
	val sha256: String,
)
