package com.bradania.bench.records

/** Shared shape of the small string-backed enums. */
interface Choice { val id: String }
