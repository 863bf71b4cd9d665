package com.bradania.bench.figures

private object WriterTwoWayCondition1 {
  /**
   * Index syntax, WriterTwoWayCondition1[place], yields that place's condition, or null.
   */
  operator fun get(place: Place): String? = place.condition
}
