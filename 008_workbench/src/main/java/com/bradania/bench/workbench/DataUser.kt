package com.bradania.bench.workbench

/** A figure using the data, and its problems with it. */
class DataUser(
    val figure: String,

    /** Its title, if any. */
    val title: String?,

    val problems: List<Message>,
)
