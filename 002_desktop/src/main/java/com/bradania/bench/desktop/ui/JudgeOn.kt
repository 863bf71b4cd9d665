package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.records.Judgment

/** Delivers a judgment on the desk's record. */
internal fun judgeOn(desk: RecordDesk): (Judgment) -> Unit = desk::judge
