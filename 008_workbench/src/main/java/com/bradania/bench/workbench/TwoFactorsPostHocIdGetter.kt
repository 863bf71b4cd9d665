/*
 * Property reference to PostHoc's id, with the same getter as the Several variant; it casts its
 * receiver to PostHoc.
 */
package com.bradania.bench.workbench

import com.bradania.bench.records.PostHoc

import kotlin.jvm.internal.PropertyReference1Impl

internal object TwoFactorsPostHocIdGetter : PropertyReference1Impl(PostHoc::class.java, "id", "getId()Ljava/lang/String;", 0) {
    public override fun get(_this: Any?): Any? = (_this as PostHoc).id
}
