/*
 * Two-constant enum, Stop then Draw, whose ordinals follow that declared order.
 */
package com.bradania.bench.figures

enum class ChangedData {
    Stop,
    Draw,
}
