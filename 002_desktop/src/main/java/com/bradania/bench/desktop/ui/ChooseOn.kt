package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.records.NextStep

/** Chooses the next step on the desk's record. */
internal fun chooseOn(desk: RecordDesk): (NextStep) -> Unit = desk::choose
