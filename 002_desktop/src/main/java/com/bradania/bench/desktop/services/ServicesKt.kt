@file:JvmName("ServicesKt")

package com.bradania.bench.desktop.services

/** The day the first one was seen (yyyy-MM-dd). */
fun ServiceStore.firstSessionDate(): String? = state.value.firstDay
