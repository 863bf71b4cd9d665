package com.bradania.bench.data

/** A data failure, classified by its [Reason]. */
class DataException(

    val reason: Reason,

    /** The exception message; defaults to the reason's id. */
    val detail: String = reason.id,

    cause: Throwable? = null,

) : IllegalArgumentException(detail, cause) {

    /**
     * Each id is the default detail, so an exception built from only a reason carries that id as
     * its message.
     */
    enum class Reason(val id: String) {

        /** The file's extension is not a known data file kind. */
        UnknownKind("unknown_kind"),

        /** A Prism file (.pzf, .pzfx, .prism). */
        PrismFile("prism_file"),

        /** An old binary workbook (.xls). */
        OldOrLockedWorkbook("old_or_locked_workbook"),

        BrokenWorkbook("broken_workbook"),

        NoSheet("no_sheet"),

        /** Bytes that do not decode in the chosen encoding. */
        NotText("not_text"),

        /** More than [DataFiles.MAX_BYTES] bytes. */
        TooLarge("too_large"),

        NoTable("no_table"),

        InvalidName("invalid_name"),

        AlreadyExists("already_exists"),

        ChangedOnDisk("changed_on_disk"),
    }
}

/** Throws a [DataException] with the given reason, detail and cause. */
fun fail(reason: DataException.Reason, detail: String = reason.id, cause: Throwable? = null): Nothing =
    throw DataException(reason, detail, cause)
