package com.bradania.bench.workbench

// A typed text together with the problem found in it.
internal class Typed(val text: String, val problem: Message)
