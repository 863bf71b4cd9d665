package com.bradania.bench.workbench

import com.bradania.bench.figures.Output

/** One made output, as the workbench shows it: the output, whether it is
 *  the chosen one, and a note about it, if any. */
class OutputView(
    val output: Output,
    val isChosen: Boolean,
    val note: Message?,
)
