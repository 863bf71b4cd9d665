/*
 * Orders notes by their level's natural order; equal levels compare as 0.
 */
package com.bradania.bench.workbench

private class FigureEditorSettingComparator : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int {
        return compareValues(a.level, b.level)
    }
}
