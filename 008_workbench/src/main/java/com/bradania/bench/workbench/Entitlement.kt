package com.bradania.bench.workbench

/** Is this person on Pro? */
interface Entitlement {
    /**
     * A val only bars setting through this interface; an implementation may still return a
     * changing value.
     */
    val isPro: Boolean
}
