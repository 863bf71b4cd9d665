package com.bradania.bench.scripts

/** A labelled tick: its [value], its [label] as markup with `^` before a superscript (null where it has none), and its plain [text]. */
internal class ScriptTick(val value: Double, val label: String?, val text: String)
