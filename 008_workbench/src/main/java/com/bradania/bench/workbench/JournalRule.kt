package com.bradania.bench.workbench

import com.bradania.bench.plot.preset.SourcePage

/** One rule a figure is checked against, with the pages of the author's instructions it came from. */
class JournalRule(
    val text: Message,
    val sources: List<SourcePage>,
)
