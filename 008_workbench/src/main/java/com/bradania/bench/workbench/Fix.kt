package com.bradania.bench.workbench

/**
 * A guided move the workbench offers for a problem.
 *
 * @property say The one-line instruction of the guided next move.
 * @property action What the fix does: [Action.Edit] writes its change into the recipe,
 *   [Action.TakeData] takes the data, and [Action.ChooseTest] opens the test choice.
 */
class Fix(val say: Message, internal val action: Action) {

    /** What a [Fix] does when the participant clicks its button. */
    sealed interface Action {
        /**
         * Write a change into the recipe.
         *
         * @property change Writes the fix into the recipe; takes the recipe to change and reports
         *   whether a change was written.
         */
        class Edit(val change: RecipeEdit.() -> Boolean) : Action

        /** Take the data as it is. */
        data object TakeData : Action

        /** Open the test choice. */
        data object ChooseTest : Action
    }

    /** True when the move opens the test choice. */
    val opensTestChoice: Boolean
        get() = action === Action.ChooseTest
}
