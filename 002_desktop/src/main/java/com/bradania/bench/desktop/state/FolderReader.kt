package com.bradania.bench.desktop.state

import com.bradania.bench.records.LegendRegion

/** The legend region's text for the file, or the file itself when there is none. */
fun legendText(file: String): String = LegendRegion.find(file)?.text ?: file
