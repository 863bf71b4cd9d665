package com.bradania.bench.figures

/**
 * The source data of a figure: every value behind the picture, in a
 * workbook.
 *
 * One sheet per figure. The file name and the software are fields of
 * the box, not of our making.
 */
object SourceData {

        private const val ELIFE = "elife"

        /**
         * The source-data workbook of a figure — or of a figure set:
         * one sheet per figure, named by the figure, so a reviewer
         * finds each behind its number.
         */
        fun book(figures: List<DrawnFigure>): ByteArray {
                // Both checks guard the lines below: first() needs a figure, and !! needs results.
                // An empty list or one figure without results throws IllegalArgumentException
                // here.
                require(figures.isNotEmpty() && figures.all { it.results != null }) {
                        "a figure without results has no source data"
                }
                val sheets = figures.map(::sheet)
                // The software is taken from the first figure only, and the workbook states it
                // once for all sheets.
                val software = figures.first().results!!.software
                return Xlsx.write(sheets, software)
        }

        /** The files one journal asks for: for eLife one workbook per
         *  figure under its figure's name, otherwise all figures
         *  together in one `source-data.xlsx`. */
        fun files(preset: String, figures: List<DrawnFigure>): Map<String, ByteArray> =
                if (preset == ELIFE) figures.associate { "${it.name}-source-data.xlsx" to book(listOf(it)) }
                else mapOf("source-data.xlsx" to book(figures))

        /**
         * One figure's sheet: a heading, the software, then — per
         * panel, set off by the panel letter when there is one — the
         * data behind its plot: the file it comes from and that file's
         * SHA-256, the baked filter and what n counts, then each table
         * with its title and its headings in bold.
         */
        private fun sheet(figure: DrawnFigure): Xlsx.Sheet {
                val rows = mutableListOf<List<Xlsx>>()
                rows += listOf(
                        bold(figure.recipe?.title?.let(com.bradania.bench.plot.text.LabelMarkup::plain)
                                ?: figure.name)
                )
                rows += listOf(Xlsx.Text("Source data of the figure ${figure.name}, ${figure.results!!.software}"))
                for (member in figure.members) {
                        val title = member.figure.recipe.title
                                ?.let(com.bradania.bench.plot.text.LabelMarkup::plain)
                        member.letter?.let { letter ->
                                rows += emptyList<Xlsx>()   // a panel's data follows a spacer
                                rows += listOf(
                                        bold(
                                                listOfNotNull(
                                                        letter.let(com.bradania.bench.plot.text.LabelMarkup::plain)
                                                                .takeIf { it.isNotBlank() },
                                                        title ?: member.figure.name,
                                                ).joinToString(" ")
                                        )
                                )
                        }
                        val results = member.figure.results
                        results.data?.let { data ->
                                rows += listOf(
                                        Xlsx.Text("Data file"),
                                        Xlsx.Text(data.file.substringAfterLast('/').substringAfterLast('\\')),
                                        Xlsx.Text("SHA-256"),
                                        Xlsx.Text(data.sha256),
                                )
                        }
                        // Every member's recipe must carry data, or this throws
                        // NullPointerException.
                        val recipe = member.figure.recipe.data!!
                        recipe.where.forEach { (column, values) ->
                                rows += listOf(
                                        Xlsx.Text("Only rows with"),
                                        Xlsx.Text(column),
                                ) + values.map {
                                        // Numbers become numeric cells, so the spreadsheet can
                                        // compute with them. Anything else is written as its text.
                                        if (it is Number) Xlsx.Number(it.toDouble()) else Xlsx.Text(it.toString())
                                }
                        }
                        // The n row is written only when contradictsSubjects returns false for
                        // this unit and the member's data.
                        recipe.nIs
                                ?.takeIf { !contradictsSubjects(it, member.figure.data) }
                                ?.let { unit ->
                                        rows += listOf(
                                                Xlsx.Text("n is the number of"),
                                                Xlsx.Text(
                                                        com.bradania.bench.plot.text.LabelMarkup
                                                                .plain(unit.words("en")),
                                                ),
                                        )
                                }
                        for (header in Tables(member.figure).all()) {
                                // An empty row sets each table apart from what comes before it.
                                rows += emptyList<Xlsx>()
                                rows += listOf(bold(header.title))
                                rows += header.headers.map(::bold)
                                rows += header.rows
                        }
                }
                return Xlsx.Sheet(figure.name, rows)
        }

        private fun bold(text: String) = Xlsx.Text(text, bold = true)
}
