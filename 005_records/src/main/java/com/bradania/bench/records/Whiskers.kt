package com.bradania.bench.records

/** What a box plot draws as its whiskers. */
enum class Whiskers(override val id: String) : Choice { Tukey("tukey"), MinMax("min_max") }
