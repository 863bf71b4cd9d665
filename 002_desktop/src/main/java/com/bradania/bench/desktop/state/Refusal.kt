package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordException

/**
 * 操作が拒否された。[spot] は拒否された場所、[reason] はその理由。
 */
data class Refusal(val spot: Spot, val reason: RecordException.Reason)
