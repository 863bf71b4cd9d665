package com.bradania.bench.records

/** Band shown around a fitted line. */
enum class Band(override val id: String) : Choice { Confidence("confidence"), Prediction("prediction"), None("none") }
