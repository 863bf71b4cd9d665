/*
 * Property reference object for Relation's id; get casts its receiver to Relation and returns id.
 */
package com.bradania.bench.workbench

import kotlin.jvm.internal.PropertyReference1Impl

internal object RelationIdGetter : PropertyReference1Impl(Relation::class.java, "id", "getId()Ljava/lang/String;", 0) {
    public override fun get(_this: Any?): Any? = (_this as Relation).id
}
