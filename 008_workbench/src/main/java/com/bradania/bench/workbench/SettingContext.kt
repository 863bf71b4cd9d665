package com.bradania.bench.workbench

import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe

/**
 * Everything a [Setting]'s smart part needs: the recipe being built, the
 * inspected data, the style, and the available languages.
 *
 * @property recipe    the recipe being built.
 * @property facts     the measurement behind [recipe], when one is loaded; null
 *        otherwise.
 * @property style     the resolved style for [recipe], or null.
 * @property languages the available languages.
 */
class SettingContext(
    val recipe: Recipe,
    val facts: DataFacts?,
    val style: FigureStyle?,
    val languages: List<String>,
) {
    /** What the recipe draws. */
    val kind: FigureKind get() = recipe.kind

    /** The journal named by the recipe's style preset, or null when there is none. */
    val journal: Journal? get() = Journal.of(recipe.style.preset)
}
