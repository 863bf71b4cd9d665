/*
 * Immutable snapshot of everything the figure screen shows, read in one piece. Settings are
 * reached only through the typed get operator keyed by Setting, and notes can be narrowed by paper
 * position, place or error level. These note lists are filtered again on every access, not cached.
 */
package com.bradania.bench.workbench

import com.bradania.bench.records.FigureKind

/** tot ce se vede, deodată */
class FigureState(
    val name: String,
    val kind: FigureKind?,
    val title: String?,
    val isDraft: Boolean,
    val record: String?,
    val readOnly: Message?,
    val saving: SaveState,
    val outside: OutsideChange?,
    private val settings: Map<Setting<*>, SettingView<*>>,
    val kinds: List<KindOffer>,
    val groups: List<GroupRow>,
    val conditions: List<GroupRow>,
    val analysis: Analysis,
    val preview: Preview,
    val legend: LegendView,
    val data: DataView?,
    val panels: PanelsView?,
    val export: ExportView?,
    val notes: List<Note>,
    val undo: String?,
    val redo: String?,
    val isOpening: Boolean,
) {
    /**
     * The cast holds only if each entry pairs a Setting<T> with a SettingView<T>; a setting not in
     * the map gives null.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(setting: Setting<T>): SettingView<T>? = settings[setting] as SettingView<T>?

    /** notele de dinaintea hârtiei */
    val beforePaper: List<Note> get() = notes.filter { it.isBeforePaper }

    /** notele de la un loc anume */
    fun notesAt(place: String?): List<Note> = notes.filter { it.place == place }

    /** erorile, separat */
    val problems: List<Note> get() = notes.filter { it.level == Note.Level.Error }
}
