/*
 * Holds a drawn scene together with the warnings gathered while building it.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.Warning
import com.bradania.bench.plot.scene.Scene

class Figure(val scene: Scene, val warnings: List<Warning>)
