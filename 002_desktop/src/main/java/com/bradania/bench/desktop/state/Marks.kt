package com.bradania.bench.desktop.state

/**
 * Marcas que ficam como comentário na prosa, invisíveis para quem lê
 * — `<!-- bradania:...-->` — sempre numa linha inteira.
 */
object Marks {
    private val LINE = Regex("""[ \t]*<!--[ \t]*bradania:.*-->[ \t]*""")
    private val ATTRIBUTE = Regex("""([A-Za-z_]+)=(?:"([^"]*)"|([^\s"]+))""")

    /** Se a linha inteira é uma marca. */
    fun isMark(line: String): Boolean = LINE.matches(line)

    /**
     * Uma marca parte inteira.
     * @property line a linha como está no texto.
     * @property paragraph o último parágrafo começado antes da marca, inteiro. No `restore`
     *   funciona como impressão digital.
     * @property place o índice desse parágrafo. Desempata quando há mais de um lugar possível.
     */
    data class Mark(val line: String, val paragraph: String, val place: Int) {
        /** As letras e `_` logo depois de `bradania:`. */
        val kind: String = line.substringAfter("bradania:").takeWhile { it.isLetter() || it == '_' }

        /** Os campos do `key=value` da marca. */
        val attributes: Map<String, String> =
            ATTRIBUTE.findAll(line).associate { m ->
                val (k, quoted, plain) = m.destructured
                // When the quoted form did not match, its group is empty, so the bare value is
                // used.
                k to quoted.ifEmpty { plain }
            }

        val cite: String? get() = attributes["cite"]
        val edition: String? get() = attributes["edition"]
        /** O `doc` vem codificado na marca; `Grounds.decode` desfaz. */
        val doc: String? get() = attributes["doc"]?.let {
            Grounds.decode(it)
        }
    }

    data class Hidden(val text: String, val marks: List<Mark>)

    /** Tira as marcas do texto e devolve as duas metades: a prosa virgem e as marcas, cada uma com o seu parágrafo. */
    fun hide(text: String): Hidden {
        if ("bradania:" !in text) return Hidden(text, emptyList())
        val kept = mutableListOf<String>()
        val raw = mutableListOf<Pair<String, Int>>() // (marca, linhas cá fora até ela)

        for (line in text.split("\n")) {
            if (isMark(line)) raw += line to kept.size else kept += line
        }

        val paragraphs = paragraphs(kept)
        val marks = raw.map { (line, lines) ->
            val before = paragraphs.indexOfLast { it.first < lines }
            Mark(
                line,
                if (before < 0) "" else kept.subList(paragraphs[before]).joinToString("\n"),
                before,
            )
        }
        return Hidden(kept.joinToString("\n"), marks)
    }

    /** Devolve as marcas ao texto. Onde o parágrafo não acha mais o lugar, o texto fica como está — melhor sem a marca do que com ela no sítio errado. */
    fun restore(text: String, marks: List<Mark>): String {
        if (marks.isEmpty()) return text
        val lines = text.split("\n")
        val paragraphs = paragraphs(lines)
        val before = paragraphs.map { lines.subList(it).joinToString("\n") }

        val after = mutableMapOf<Int, MutableList<String>>()
        for (mark in marks) {
            val candidates = when {
                // `cite` wins over `edition`/`doc` when both are present.
                mark.cite != null -> before.indices.filter { i -> Citations.keysIn(before[i]).any { it == mark.cite } }
                mark.edition != null && mark.doc != null -> before.indices.filter { i ->
                    Grounds.linksIn(before[i]).any { it.edition.id == mark.edition && it.doc == mark.doc }
                }
                else -> before.indices.toList()
            }
            if (candidates.isEmpty()) continue // o lugar sumiu: a marca fica fora, não no sítio errado

            // The order of preference is the same text at the same index, then the same text
            // anywhere, then the nearest index. A mark with place -1 falls to the first candidate.
            val home = candidates.firstOrNull { before[it] == mark.paragraph && it == mark.place }
                ?: candidates.firstOrNull { before[it] == mark.paragraph }
                ?: candidates.minBy { kotlin.math.abs(it - mark.place) }

            // The mark goes after the paragraph's last line; a mark without citation or link that
            // came before every paragraph goes right before the first one. Several marks on one
            // paragraph keep the order of `marks`.
            val at = if (mark.place < 0 && mark.cite == null && (mark.edition == null || mark.doc == null))
                paragraphs[home].first - 1 else paragraphs[home].last
            after.getOrPut(at) { mutableListOf() } += mark.line
        }

        return ((after[-1] ?: emptyList()) + lines.flatMapIndexed { i, line -> listOf(line) + (after[i] ?: emptyList()) })
            .joinToString("\n")
    }

    /** As linhas de uma faixa, com as duas pontas. */
    private fun List<String>.subList(range: IntRange): List<String> = subList(range.first, range.last + 1)

    /** Parágrafos como faixas de índices de linha. */
    private fun paragraphs(lines: List<String>): List<IntRange> {
        val result = mutableListOf<IntRange>()
        var start = -1
        // Runs one step past the last line so that a paragraph reaching the end of the text still
        // gets closed; the index `lines.size` counts as blank.
        for (i in 0..lines.size) {
            val written = i < lines.size && lines[i].isNotBlank()
            if (written && start < 0) start = i
            if (!written && start >= 0) {
                result += start until i
                start = -1
            }
        }
        return result
    }
}
