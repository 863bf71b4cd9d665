package com.bradania.bench.workbench

import com.bradania.bench.records.Choice
import com.bradania.bench.records.Recipe

/**
 * One adjustable thing about a figure: the options to offer, and the defaults,
 * refusals and warnings around it.
 *
 * @param T      what choosing this returns.
 * @property read    what this setting is on a [Recipe].
 * @property refuse  the message that blocks going on, or null.
 * @property idle    the message shown when the setting is moot here, or null.
 * @property choices the offers; empty by default, when this is not a choice.
 * @property automatic the answer the studio commits to when the recipe leaves it
 *        on automatic, or null when there is none.
 * @property check   a check of a value against the context; returns null when
 *        the value passes.
 * @property yaml    the YAML scalar for a value. A [Choice] writes its `id`; a
 *        plain value writes itself.
 * @property path    where in the [Recipe] the value sits, as a list of keys. The
 *        default is the dotted [id] split at its dots.
 */
class Setting<T : Any>(
    val id: String,
    val form: Form,
    internal val read: (Recipe) -> T?,
    internal val refuse: (SettingContext) -> Message? = { null },
    internal val idle: (SettingContext) -> Message? = { null },
    internal val choices: (SettingContext) -> List<Offer<T>> = { emptyList() },
    internal val automatic: (SettingContext) -> T? = { null },
    internal val check: (SettingContext, T) -> Message? = { _, _ -> null },
    internal val yaml: (T) -> Any = { if (it is Choice) it.id else it },
    internal val path: (Recipe) -> List<String> = { id.split('.') },
) {
    /** What kind of input is offered. */
    enum class Form {
        /** One of [choices]. */
        Choice,
        /** On or off. */
        Flag,
        /** A number. */
        Number,
        /** Free text. */
        Text,
        /** A chosen subset. */
        Several,
    }

    // Prints only the id, so a setting in a log line or string template reads as its dotted id
    // instead of the default class name and hash. Two settings with the same id print alike, even
    // when their forms, choices or checks differ, because nothing else about the setting goes into
    // the text.
    override fun toString(): String = id
}
