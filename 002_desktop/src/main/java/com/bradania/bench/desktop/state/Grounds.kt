package com.bradania.bench.desktop.state

/** Normalises CR LF and lone CR line breaks to LF. */
internal fun lf(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')
