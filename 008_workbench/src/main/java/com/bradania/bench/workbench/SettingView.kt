package com.bradania.bench.workbench

/**
 * One setting as the panel draws it: its slot, what it is set to, and the
 * guidance around that.
 *
 * @property value      the value [setting] holds on the recipe, or null.
 * @property isOwn      whether the recipe sets [value] itself.
 * @property refusal    set when the current recipe fails the setting's precondition.
 * @property idle       set when the current recipe makes the setting moot.
 * @property choices    the offers; empty when there is nothing to offer.
 * @property typed      the typed core of the setting, or null.
 * @property notes      what the recipe contributes to this setting.
 */
class SettingView<T : Any>(
    val setting: Setting<T>,
    val value: T?,
    val isOwn: Boolean,
    val refusal: Message?,
    val idle: Message?,
    val choices: List<Offer<T>>,
    val typed: Typed?,
    val notes: List<Note>,
)
