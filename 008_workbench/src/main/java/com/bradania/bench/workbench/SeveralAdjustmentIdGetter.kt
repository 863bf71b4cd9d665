/*
 * Property reference to the records Adjustment id; get casts the receiver to Adjustment and fails
 * with ClassCastException otherwise.
 */
package com.bradania.bench.workbench

import com.bradania.bench.records.Adjustment

import kotlin.jvm.internal.PropertyReference1Impl

internal object SeveralAdjustmentIdGetter : PropertyReference1Impl(Adjustment::class.java, "id", "getId()Ljava/lang/String;", 0) {
    public override fun get(_this: Any?): Any? = (_this as Adjustment).id
}
