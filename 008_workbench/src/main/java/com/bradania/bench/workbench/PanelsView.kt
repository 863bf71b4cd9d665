package com.bradania.bench.workbench

/** The composed figure, as the panel list shows it: the panels, and offers
 *  of figures to be added beside them. */
class PanelsView(
    val rows: List<PanelRow>,
    val addable: List<Offer<FigureChoice>>,
)
