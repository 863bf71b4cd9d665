package com.bradania.bench.records

/** What plot elements are colored by. */
enum class ColorBy(override val id: String) : Choice { Group("group"), Subject("subject") }
