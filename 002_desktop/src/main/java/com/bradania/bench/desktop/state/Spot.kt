/*
 * Defines an enum of six named spots; `values()` and `ordinal` follow this declaration order.
 */
package com.bradania.bench.desktop.state

enum class Spot { Draft, Prediction, Due, Result, Judgment, Page }
