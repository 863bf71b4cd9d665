package com.bradania.bench.figures

private object WriterTwoWayGroup3 {
  /**
   * Index syntax, WriterTwoWayGroup3[place], yields that place's group, or null.
   */
  operator fun get(place: Place): String? = place.group
}
