package com.bradania.bench.figures

private object WriterTwoWayCondition4 {
  /**
   * Index syntax, WriterTwoWayCondition4[place], yields that place's condition, or null.
   */
  operator fun get(place: Place): String? = place.condition
}
