package com.bradania.bench.data

/** What kind of thing a cell holds when it doesn't hold a number. */
enum class NotANumber(val id: String) {
    BeyondLimit("beyond_limit"),
    Thousands("thousands"),
    OtherDecimalMark("other_decimal_mark"),
    Percent("percent"),
    Text("text"),
    Date("date"),
    Boolean("boolean"),
    Error("error"),
    Uncalculated("uncalculated"),
}
