/*
 * Records where a FontFace was found; toString includes it.
 */
package com.bradania.bench.plot.text

enum class FontOrigin {
    Bundled,

    System,
}
