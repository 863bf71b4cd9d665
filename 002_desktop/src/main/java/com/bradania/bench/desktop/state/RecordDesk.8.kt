package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.Signals
import com.bradania.bench.records.SectionKey
import kotlinx.coroutines.flow.MutableStateFlow

class RecordDesk(
    private val isReadOnly: Boolean,
    private val signals: Signals,
    private val state: MutableStateFlow<DeskView>,
    private val added: MutableMap<Field, List<Marks.Mark>>,
) {
    /** Every citation in the question, prediction and criteria of [v], paired with its field. */
    fun grounds(v: DeskView): List<Pair<Field, Citation>> {
        return listOf(Field.Question, Field.Prediction, Field.Criteria)
            .flatMap { f -> Citations.of(raw(v, f)).map { f to it } }
    }

    /**
     * Appends the citation's paragraph to the question and records its mark lines,
     * unless the question already contains that paragraph.
     */
    fun add(citation: Citation) {
        val cur = state.value.text(Field.Question)
        // contains is a substring test, so a paragraph that already appears anywhere in the
        // question, even inside a longer paragraph, adds neither text nor marks.
        if (cur.contains(citation.paragraph)) return // already a layer of this question
        val pending = added[Field.Question] ?: emptyList()
        // New marks are appended to any still pending for the question, never replacing them.
        added[Field.Question] = pending +
            citation.markLines.map { Marks.Mark(it, citation.paragraph, Int.MAX_VALUE) }
        replace(
            Field.Question,
            if (cur.isBlank()) citation.paragraph else cur.trimEnd() + "\n\n" + citation.paragraph,
        )
    }

    fun remove(field: Field, citation: Citation) =
        replace(field, Citations.without(state.value.text(field), citation))

    /**
     * Pastes blocks of one file into the field's section. Each added block is
     * signalled with [via], and the record is bound afterwards.
     */
    suspend fun paste(field: Field, blocks: List<Grounds.Block>, via: String): Grounds.Adding? {
        val section = field.section ?: return null
        if (isReadOnly || blocks.isEmpty()) return null
        // Only the first block is checked, since all blocks come from one file.
        if (!hasFile(blocks.first())) return null
        var adding: Grounds.Adding? = null
        // The lambda's value is the record to write; when beside returns null nothing was written,
        // and no signal or binding follows.
        beside { studies, rec ->
            adding = Grounds.paste(studies, rec, section, blocks)
            adding!!.record
        } ?: return null
        // adding is a captured var, so it is copied into a val before use.
        val done = adding ?: return null
        done.added.forEach { g ->
            signals.groundAdded(via, g.link.edition.id, done.target.key.id)
        }
        bindNow()
        return done
    }

    /**
     * Adds one block to a section, optionally with a mark. Returns null when the
     * desk is read-only or nothing was written.
     */
    suspend fun receive(wanted: SectionKey, block: Grounds.Block, mark: String?): Grounds.Adding? {
        if (isReadOnly) return null
        var adding: Grounds.Adding? = null
        beside { studies, rec ->
            adding = Grounds.receive(studies, rec, wanted, block, mark)
            adding!!.record
        } ?: return null
        return adding
    }

    /** Removes a block from the field's section; false when the field has no section or nothing was written. */
    suspend fun removeGround(field: Field, block: Grounds.Block): Boolean {
        val section = field.section ?: return false
        return removeGround(section, block, quiet = false)
    }

    /** Removes a block from a section; [quiet] skips the removal signal. */
    suspend fun removeGround(key: SectionKey, block: Grounds.Block, quiet: Boolean): Boolean {
        val removed = beside { studies, rec ->
            val r = Grounds.remove(studies, rec, key, block)
            r
        }
        // Signals only when a removal was written.
        if (removed != null && !quiet) signals.groundRemoved(Grounds.stateOf(block))
        return removed != null
    }

    /**
     * Rebinds the record when a keyed section's text differs from what its grounds
     * answer; does nothing when read-only or in trouble.
     */
    suspend fun bindNow() {
        val r = state.value.record ?: return
        if (isReadOnly || state.value.trouble != null) return
        // Sections without a key are skipped; when every keyed section already matches, nothing is
        // written.
        if (r.sections.all { it.key == null || answered(it.text) == lf(it.text) }) return
        var bound: List<Pair<String, String>> = emptyList()
        beside { studies, base ->
            val res = Grounds.bindNow(studies, base)
            bound = res.bound
            res.record
        } ?: return
        bound.forEach { (key, state) -> signals.groundBound(key, state) }
    }

    /** The section's text as its grounds answer it today; [bindNow] compares it with the saved text. */
    private fun answered(section: String): String = Grounds.answered(section) { b ->
        Grounds.stateOf(b)
    }

}
