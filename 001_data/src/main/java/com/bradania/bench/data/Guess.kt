package com.bradania.bench.data

/** Kết quả đoán: [value], có chắc hay không ([isSure]), và các lựa chọn khác theo thứ tự ưu tiên ([others]). */
data class Guess<out T>(val value: T, val isSure: Boolean, val others: List<T> = emptyList())
