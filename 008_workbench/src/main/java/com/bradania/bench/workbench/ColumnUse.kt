package com.bradania.bench.workbench

/** Which role a column plays, and of which series when roles are per group or condition. */
data class ColumnUse(val role: ColumnRole, val series: String? = null) {
    /**
     * Its series stays null, since this use carries no series.
     */
    companion object {
        /** The column that is not part of the data. */
        val unused = ColumnUse(ColumnRole.Unused)
    }
}
