package com.bradania.bench.desktop.account

/** What a purchase is for. */
enum class Offer { PRO, FAMILY }
