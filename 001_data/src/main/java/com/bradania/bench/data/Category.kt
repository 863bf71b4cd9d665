package com.bradania.bench.data

/** A category with an optional display [label]. */
data class Category(val name: String, val label: String?) {

    /** The label when there is one, else the name with asterisks escaped. */
    val markup: String get() = label ?: name.replace("*", "\\*")
}
