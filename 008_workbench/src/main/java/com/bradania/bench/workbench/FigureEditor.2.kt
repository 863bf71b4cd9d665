package com.bradania.bench.workbench

import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecordException

class FigureEditor(internal val desk: Workbench) {

  // The figure file being edited.
  private class Doc(val recipe: FigureFile, val own: String)

  private val lock = Any()
  private var doc: Doc? = null
  private var recipe: Recipe? = null
  private val typed = HashMap<String, Typed>()
  private var facts: DataFacts? = null

  // Apply the steps in order as one edit. Refused when read-only, when a step
  // finds no place, or when the recipe rejects the change.
  private fun edit(label: String, steps: List<(RecipeEdit) -> Boolean>): EditResult = synchronized(lock) {
    readOnly()?.let { return EditResult.Refused(it) }
    val held = doc!!
    var accumulated = held.recipe
    val says = ArrayList<Message>()
    try {
      for (step in steps) {
        val base = accumulated
        // Each step sees the file as left by the steps before it. The last read recipe is used
        // only when that file has none.
        val known = base.recipe ?: recipe
        val drafted = RecipeEdit(base, known)
        // Returning here, or on a RecordException, leaves doc as it was, because doc is replaced
        // only after every step has applied.
        if (!step(drafted)) return EditResult.Refused(message("edit.refused.no_place"))
        // A later step builds on this result, so in choose() the kind step must come before the
        // candidate step.
        accumulated = drafted.apply(desk.recipes)
        says.addAll(drafted.says)
      }
    } catch (refused: RecordException) {
      return EditResult.Refused(message("edit.refused.${refused.reason.id}", "detail" to refused.detail))
    }
    // Text typed for this label is no longer pending.
    typed.remove(label)
    if (accumulated.isSame(held.recipe)) {
      // Nothing changed: only republish.
      publish()
      // Messages from the steps are not returned when nothing changed.
      return EditResult.Done()
    }
    // push runs while doc still holds the file from before this edit.
    push(label)
    doc = Doc(accumulated, held.own)
    changed(label)
    return EditResult.Done(says)
  }

  private fun edit(label: String, step: (RecipeEdit) -> Unit): EditResult =
    edit(label, listOf { drafted -> editStep(step, drafted) })

  // Set one value. The setting itself may refuse first, then the offer for
  // this value, then the setting's check.
  fun <T : Any> set(setting: Setting<T>, value: T): EditResult = synchronized(lock) {
    val context = context() ?: return EditResult.Refused(
      readOnly() ?: message("edit.refused.recipe_broken")
    )
    // The first reason found wins. An offer matching the value but without a refusal falls through
    // to the check.
    val why = setting.refuse(context)
      ?: offers(setting, context).firstOrNull { it.value == value }?.refusal
      ?: setting.check(context, value)
    if (why != null) return EditResult.Refused(why)
    // This calls back into edit() under the same lock, which is possible because synchronized is
    // reentrant.
    edit(setting.id) { drafted -> setStep(setting, value, drafted) }
  }

  // Reset one setting; refused when no setting context is available.
  fun reset(setting: Setting<*>): EditResult = synchronized(lock) {
    if (context() == null) return EditResult.Refused(
      readOnly() ?: message("edit.refused.recipe_broken")
    )
    edit(setting.id) { drafted -> resetStep(setting, drafted) }
  }

  // Set a number or text setting from typed text. Blank text resets it; a
  // refused text is kept so it can be shown again with the reason.
  fun <T : Any> type(setting: Setting<T>, text: String): EditResult = synchronized(lock) {
    // Any other form throws IllegalArgumentException rather than returning a refusal.
    require(setting.form == Setting.Form.Number || setting.form == Setting.Form.Text) {
      "$setting is not typed"
    }
    if (text.isBlank()) return reset(setting)
    // A number setting always receives a Double here, cast unchecked to T.
    val value: Any? = if (setting.form == Setting.Form.Text) text else number(text)
    val result = when {
      // A number written with a thousands separator is refused rather than guessed.
      setting.form == Setting.Form.Number && THOUSANDS.matches(text.trim()) ->
        EditResult.Refused(message("typed.thousands", "text" to text))
      value == null -> EditResult.Refused(message("typed.not_a_number", "text" to text))
      else -> @Suppress("UNCHECKED_CAST") set(setting, value as T)
    }
    if (result is EditResult.Refused) {
      // Only refused text is kept. A successful set clears it through edit().
      typed[setting.id] = Typed(text, result.why)
      publish()
    }
    return result
  }

  // Read a plainly written, finite number. A single comma with no point is
  // taken as a decimal comma.
  private fun number(text: String): Double? {
    // The Unicode minus sign is accepted as '-'.
    val plain = text.trim().replace('\u2212', '-')
    // "1,5" becomes "1.5". "1,000.5" keeps its comma, fails NUMBER and gives null.
    val decimal = if (plain.count { it == ',' } == 1 && '.' !in plain) plain.replace(',', '.') else plain
    // The pattern alone lets "1e999" through, and it parses to infinity, so a finite check
    // follows.
    return decimal.takeIf { NUMBER.matches(it) }?.toDoubleOrNull()?.takeIf { it.isFinite() }
  }

  fun setLabel(group: String, label: String?): EditResult =
    edit("data.labels.$group") { drafted -> setLabelStep(this, group, label, drafted) }

  // The group labels the recipe already has.
  private fun recipeLabels(): Map<String, String> = recipe?.data?.labels.orEmpty()

  // Set or clear the colour of one group. A colour may be typed with or
  // without the leading '#'.
  fun setColour(group: String, colour: String?): EditResult = synchronized(lock) {
    val label = "style.colors.$group"
    // Reuse the key as the recipe spells it when this group already has a colour.
    val word = recipe?.style?.colors?.keys?.firstOrNull { DelimitedText.name(it) == group } ?: group
    if (colour.isNullOrBlank()) return@synchronized edit(label) { drafted -> setColourClear(word, drafted) }
    // "ff0000" becomes "#ff0000".
    val written = colour.trim().let { if (it.startsWith('#')) it else "#$it" }
    if (!COLOUR.matches(written)) {
      // Keep what was typed so it can be shown again with the reason.
      val why = message("typed.not_a_colour", "text" to colour)
      // The text is kept as typed, not with the added '#'.
      typed[label] = Typed(colour, why)
      publish()
      return EditResult.Refused(why)
    }
    edit(label) { drafted -> setColourTo(word, written, drafted) }
  }

  // Move a group or condition to a new place in the order currently shown.
  fun moveGroup(name: String, to: Int): EditResult = synchronized(lock) {
    val current = recipe ?: return EditResult.Refused(message("edit.refused.recipe_broken"))
    // Facts read for another kind are not used.
    val known = facts?.takeIf { it.kind == current.kind }
      ?: return EditResult.Refused(message("edit.refused.data_not_read"))
    // The order passed on is the arranged one, so `to` counts places as shown.
    val groups = known.arranged(known.groups, current).map { it.name }
    val conditions = known.arranged(known.conditions, current).map { it.name }
    if (name !in groups && name !in conditions)
      return EditResult.Refused(message("edit.refused.no_such_group", "name" to name))
    edit("data.order") { drafted -> moveGroupStep(groups, conditions, name, to, drafted) }
  }

  // Change the figure's kind, if the data allow it.
  fun setKind(kind: FigureKind): EditResult = synchronized(lock) {
    val plan = plan(kind) ?: return EditResult.Refused(message("edit.refused.data_not_read"))
    plan.refusal?.let { return EditResult.Refused(it) }
    edit("kind") { drafted -> setKindStep(plan, drafted) }
  }

  // The plan for a kind, from the current data facts.
  private fun plan(kind: FigureKind): KindPlan? = factsOfNow()?.plan(kind)

  // The test shape for the current recipe with its answers; `null` while the
  // recipe or the data facts are not available.
  fun testChoice(): TestChoice? = synchronized(lock) {
    val current = recipe ?: return@synchronized null
    val shape = factsOfNow()?.shape(current) ?: return@synchronized null
    TestChoice(shape, TestAnswers.of(current))
  }

  // Take up a test candidate, changing the kind first when the candidate needs
  // another one. Both happen in one edit.
  fun choose(candidate: Candidate): EditResult = synchronized(lock) {
    candidate.refusal?.let { return EditResult.Refused(it) }
    val current = recipe ?: return EditResult.Refused(message("edit.refused.recipe_broken"))
    val steps = ArrayList<(RecipeEdit) -> Boolean>()
    // The kind step is added only when the candidate needs another kind, and then it comes first.
    if (candidate.kind != current.kind) {
      val plan = plan(candidate.kind) ?: return EditResult.Refused(message("edit.refused.data_not_read"))
      plan.refusal?.let { return EditResult.Refused(it) }
      steps.add { drafted -> chooseKindStep(plan, drafted) }
    }
    steps.add { drafted -> chooseCandidateStep(candidate, drafted) }
    edit("test", steps)
  }

  // Choose no test.
  fun noTest(): EditResult =
    edit("test") { drafted -> noTestStep(drafted) }

  // Count a word in the data as a missing value.
  fun countAsMissing(word: String): EditResult =
    edit("data.missing") { drafted -> countAsMissingStep(this, word, drafted) }

  // Leave a row, or one cell of it, out of the data. A reason is required.
  fun leaveOut(row: Int, column: String?, reason: String): EditResult {
    // A blank reason is refused before any edit or lock.
    if (reason.isBlank()) return EditResult.Refused(message("edit.refused.no_reason"))
    return edit("data.exclude") { drafted -> leaveOutStep(this, row, column, reason, drafted) }
  }

  // Take a left-out row or cell back in.
  fun takeInAgain(row: Int, column: String?): EditResult =
    edit("data.exclude") { drafted -> takeInAgainStep(this, row, column, drafted) }

  // The exclusions as the figure file holds them.
  @Suppress("UNCHECKED_CAST")
  private fun excluded(): List<Map<String, Any?>> =
    ((doc?.recipe?.values?.get("data") as? Map<*, *>)?.get("exclude") as? List<Map<String, Any?>>) ?: emptyList()

  // Whether an exclusion entry is for this row and column; a `null` column
  // matches only an entry without one.
  private fun isAt(entry: Map<String, Any?>, row: Int, column: String?) =
    (entry["row"] as? Number)?.toInt() == row && entry["column"] == column

  // The panels as the figure file holds them.
  @Suppress("UNCHECKED_CAST")
  private fun rawPanels(): List<Map<String, Any?>> =
    (doc?.recipe?.values?.get("panels") as? List<Map<String, Any?>>) ?: emptyList()

  // Apply a change to the panel list as one edit. Only for panel figures, and
  // at least one panel must remain.
  private fun panels(change: (List<Map<String, Any?>>) -> List<Map<String, Any?>>): EditResult = synchronized(lock) {
    if (recipe?.kind != FigureKind.Panels)
      return EditResult.Refused(message("edit.refused.no_panels"))
    val next = change(rawPanels())
    // An empty panel list is refused before any edit.
    if (next.isEmpty()) return EditResult.Refused(message("panel.none"))
    edit("panels") { drafted -> panelsStep(next, drafted) }
  }

  // Add a panel for one of the figures on offer.
  fun addPanel(figure: String): EditResult = synchronized(lock) {
    if (recipe?.kind != FigureKind.Panels)
      return EditResult.Refused(message("edit.refused.no_panels"))
    val offer = view().panels?.addable?.firstOrNull { it.value.name == figure }
    // An offer's own refusal takes precedence over the not-on-offer message.
    offer?.refusal?.let { return EditResult.Refused(it) }
    if (offer == null) return EditResult.Refused(message("panel.not_there", "figure" to figure))
    panels { recipe -> addPanelStep(figure, recipe) }
  }

  // Remove the panel at the index.
  fun removePanel(index: Int): EditResult = panels { recipe -> removePanelStep(index, recipe) }

  // Move a panel from one place to another.
  fun movePanel(from: Int, to: Int): EditResult = panels { recipe -> movePanelStep(from, to, recipe) }

  // Set or clear one panel's letter. Letters longer than three code points
  // are refused.
  fun setPanelLetter(index: Int, letter: String?): EditResult {
    // This counts code points, not chars, so a letter written as a surrogate pair counts once.
    if (letter != null && letter.codePointCount(0, letter.length) > 3)
      return EditResult.Refused(message("typed.letter_too_long"))
    return panels { recipe -> setPanelLetterStep(index, letter, recipe) }
  }

  private companion object {
    // A plain decimal number with an optional exponent.
    private val NUMBER = Regex("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?")
    // A number written with a thousands comma.
    private val THOUSANDS = Regex("[+\u2212-]?[1-9][0-9]{0,2},[0-9]{3}")

    /**
     * Exactly six hex digits are required, so "#fff" is refused.
     */
    private val COLOUR = Regex("#[0-9A-Fa-f]{6}")
  }
}
