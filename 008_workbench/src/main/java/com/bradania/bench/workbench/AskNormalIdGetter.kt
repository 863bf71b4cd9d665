/*
 * Property reference object that stands for Normality's id property.
 */
package com.bradania.bench.workbench

import kotlin.jvm.internal.PropertyReference1Impl

internal object AskNormalIdGetter : PropertyReference1Impl(Normality::class.java, "id", "getId()Ljava/lang/String;", 0) {
    /**
     * Any argument that is not a Normality fails the cast with ClassCastException.
     */
    public override fun get(_this: Any?): Any? = (_this as Normality).id
}
