package com.bradania.bench.desktop.state

import java.io.IOException
import java.io.UncheckedIOException

/** Whether this is the disk failing (or refusing) rather than a fault of the program. */
fun Exception.isOfTheDisk(): Boolean =
    this is IOException || this is UncheckedIOException || this is SecurityException
