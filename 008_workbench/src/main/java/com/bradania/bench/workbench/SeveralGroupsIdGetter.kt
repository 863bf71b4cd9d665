/*
 * Property reference to GroupsCompared's id; get casts its argument to GroupsCompared before
 * reading id.
 */
package com.bradania.bench.workbench

import kotlin.jvm.internal.PropertyReference1Impl

internal object SeveralGroupsIdGetter : PropertyReference1Impl(GroupsCompared::class.java, "id", "getId()Ljava/lang/String;", 0) {
    public override fun get(_this: Any?): Any? = (_this as GroupsCompared).id
}
