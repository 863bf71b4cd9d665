/*
 * Compares by level only, so a stable sort keeps equal-level notes in input order.
 */
package com.bradania.bench.workbench

/** ordonează notele după nivel */
private class FigureEditorViewComparator : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int {
        return compareValues(a.level, b.level)
    }
}
