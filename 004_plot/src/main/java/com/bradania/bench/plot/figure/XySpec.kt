package com.bradania.bench.plot.figure

/**
 * XY 图：横纵轴均为真实数值比例；每个 [XySeries] = 一条带散点的线。
 *
 * @property showPoints true → 每个点画小圆点（默认）；false → 仅连线
 */
data class XySpec(
    val series: List<XySeries>,
    override val title: String? = null,
    val xAxis: AxisSpec = AxisSpec(),
    val yAxis: AxisSpec = AxisSpec(),
    val showPoints: Boolean = true,
    val notes: List<String> = emptyList(),
) : FigureSpec
