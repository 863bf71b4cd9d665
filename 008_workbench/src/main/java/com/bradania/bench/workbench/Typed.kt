package com.bradania.bench.workbench

// A typed text together with the problem found in it.
class Typed(val text: String, val problem: Message)
