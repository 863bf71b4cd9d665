/*
 * Enumerates three fixed view choices: Figure, Tests and Export.
 */
package com.bradania.bench.desktop.state

enum class FigureView { Figure, Tests, Export }
