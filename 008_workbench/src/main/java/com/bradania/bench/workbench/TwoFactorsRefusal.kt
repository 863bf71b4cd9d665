package com.bradania.bench.workbench

import com.bradania.bench.records.PostHoc

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Holds tooFewForFamily, so every PostHoc passed to invoke is paired with that same message in
 * Maker.`twoFactors$refusal`.
 */
internal class TwoFactorsRefusal(private val tooFewForFamily: Message) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "refusal", "twoFactors\$refusal(Lcom/bradania/bench/workbench/Message;Lcom/bradania/bench/records/PostHoc;)Lcom/bradania/bench/workbench/Message;", 0), Function1<PostHoc, Any?> {
    // The same rule as Maker's twoFactors refusal: Tukey and Dunnett need at least three levels.
    override fun invoke(p0: PostHoc): Any? = tooFewForFamily.takeIf { p0 == PostHoc.Tukey || p0 == PostHoc.Dunnett }
}
