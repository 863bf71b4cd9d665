/*
 * Function reference to Int.toString that accepts any Number argument.
 */
package com.bradania.bench.workbench

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal object TwoFactorsIntToString : FunctionReferenceImpl(1, Int::class.java, "toString", "toString()Ljava/lang/String;", 0), Function1<Any?, Any?> {
    /**
     * toInt truncates first, so 2.7 becomes "2"; a non-Number argument throws ClassCastException.
     */
    override fun invoke(p0: Any?): Any? = (p0 as Number).toInt().toString()
}
