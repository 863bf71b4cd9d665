package com.bradania.bench.records

/** How X/Y data is shown. */
enum class XyView(override val id: String) : Choice { Scatter("scatter"), TimeCourse("time_course") }
