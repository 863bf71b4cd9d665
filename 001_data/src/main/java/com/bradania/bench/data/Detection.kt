package com.bradania.bench.data

import com.bradania.bench.records.DelimitedText

/**
 * The result comes entirely from DelimitedText.name; this extension adds nothing of its own.
 */
fun String.strip(): String = DelimitedText.name(this)
