package com.bradania.bench.desktop.account

/** Creates a checkout: the family upgrade with its proofs, or the plain purchase. */
internal suspend fun Account.checkoutMade(family: Boolean, s: BradaniaSession): Checkout =
    if (family) server.upgradeCheckout(s, FamilyProofs(acceptedCode()?.code, deviceProof()))
    else server.checkout(s)
