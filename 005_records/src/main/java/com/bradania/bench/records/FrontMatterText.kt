package com.bradania.bench.records

/** A Markdown file cut into its front matter and body. */
internal class FrontMatterText(text: String) {

  val lines: List<Line> = linesOf(text)
  /** the line of the closing fence */
  val close: Int
  val values: Map<String, Any?>
  /** The renamed sections, from `sections:` in this front matter. */
  val renamed: Map<String, String>
  val scan: Headings.Scan
  val known: Map<String, HeadingBlock>
  val unknown: List<HeadingBlock>

  init {
    if (lines.first().normalized != "---" || lines.size < 2)
      throw NotReadableException("no front matter (the file must start with a line ---)")
    // The search starts after the opening fence; `...` closes it as well.
    close = (1 until lines.size).firstOrNull {
      lines[it].normalized == "---" || lines[it].normalized == "..."
    } ?: throw NotReadableException("front matter is not closed")
    // Every interior line gets its own newline, the last included.
    val interior = lines.subList(1, close).joinToString("") { it.normalized + "\n" }
    values = CoreYaml.mapping(interior).values
    @Suppress("UNCHECKED_CAST")
    renamed = ((values["sections"] as? Map<Any?, Any?>) ?: emptyMap())
      .mapNotNull { entry -> (entry.value as? String)?.let { entry.key as String to it } }
      .toMap()
    // Headings are looked for only after the closing fence.
    scan = Headings.scan(lines, close + 1)
    val keyed = Headings.keyed(scan.blocks, renamed)
    known = keyed.first
    unknown = keyed.second
  }

  val hasPrediction: Boolean by lazy { hashed(SectionKey.Prediction).isNotEmpty() }
  /**
   * Lazy, so the hash is computed at most once, on first use.
   */
  val predictionSha256: String by lazy {
    Hashes.prediction(hashed(SectionKey.Prediction), hashed(SectionKey.Criteria), values["due"])
  }

  /** The normalized lines of a block. */
  fun linesOf(block: HeadingBlock): List<String> =
    lines.subList(block.start, block.end).map { it.normalized }

  /** The text inside a block, without the blank lines around it. */
  fun textOf(block: HeadingBlock): String =
    linesOf(block).dropWhile { it.isBlankLine() }.dropLastWhile { it.isBlankLine() }.joinToString("\n")

  /**
   * A missing section hashes the same as one with no lines.
   */
  private fun hashed(key: SectionKey): String =
    Hashes.sectionText(known[key.id]?.let { linesOf(it) }.orEmpty())

}
