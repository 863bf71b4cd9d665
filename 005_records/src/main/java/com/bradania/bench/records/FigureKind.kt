package com.bradania.bench.records

/** The kind of chart a figure is. */
enum class FigureKind(override val id: String) : Choice {
    /**
     * Ids are snake_case strings apart from the constant names; renaming a constant leaves its id
     * unchanged.
     */
    ColumnScatter("column_scatter"),
    BoxViolin("box_violin"),
    Paired("paired"),
    Xy("xy"),
    DoseResponse("dose_response"),
    Survival("survival"),
    Grouped("grouped"),
    Panels("panels"),
}
