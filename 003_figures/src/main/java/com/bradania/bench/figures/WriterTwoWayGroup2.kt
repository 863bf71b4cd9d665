package com.bradania.bench.figures

private object WriterTwoWayGroup2 {
  /**
   * Index syntax, WriterTwoWayGroup2[place], yields that place's group, or null.
   */
  operator fun get(place: Place): String? = place.group
}
