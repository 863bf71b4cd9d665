package com.bradania.bench.records

/**
 * Thrown when a record cannot be written, with the [reason] why.
 */
class RecordException(
    val reason: Reason,
    val detail: String = reason.id,
 ) : IllegalStateException(detail) {

    /**
     * Each id is a fixed lowercase string that also serves as the exception's message when no
     * detail is given, so renaming a constant leaves it unchanged.
     */
    enum class Reason(
        val id: String,
     ) { ReadOnly("read_only"), ChangedOnDisk("changed_on_disk")
        /** An existing file is refused rather than overwritten. */
        , AlreadyExists("already_exists")
        , Draft("draft"), EmptyPrediction("empty_prediction")
        , JudgmentNeedsPrediction("judgment_needs_prediction")
        , DraftFigure("draft_figure")
        , NoFigure("no_figure")
        , InvalidFrontMatter("invalid_front_matter"), FrontMatterLayout("front_matter_layout")
        , TextBreaksSections("text_breaks_sections")
        /** A recipe with problems, or a value that cannot be written into one. */
        , InvalidRecipe("invalid_recipe"), InvalidName("invalid_name"),
     }
}
