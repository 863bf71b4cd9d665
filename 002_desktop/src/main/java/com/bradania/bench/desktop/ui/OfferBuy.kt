package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.account.Account
import com.bradania.bench.desktop.account.Offer

private suspend fun Account.buyOffer(family: Boolean) {
    // Only true selects FAMILY; false always buys the PRO offer instead.
    buy(if (family) Offer.FAMILY else Offer.PRO)
}
