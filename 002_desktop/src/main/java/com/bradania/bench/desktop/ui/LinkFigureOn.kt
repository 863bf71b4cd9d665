package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureItem
import com.bradania.bench.desktop.state.RecordDesk

/** Links a figure, by name, on the given desk. */
internal suspend fun linkFigureOn(desk: RecordDesk, figure: FigureItem) = desk.link(figure.name)
