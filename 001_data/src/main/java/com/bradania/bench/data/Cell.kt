package com.bradania.bench.data

import com.bradania.bench.records.DelimitedText

/** One cell of a table. */
sealed interface Cell {

    /** The cell's value as text. */
    val name: String

    /**
     * Empty and Uncalculated both have an empty name, so only the type tells them apart.
     */
    data object Empty : Cell {
        override val name = ""
    }

    data class Text(val text: String) : Cell {
        /**
         * Computed once at construction, unlike the getters below that read their field on each
         * access.
         */
        override val name = DelimitedText.name(text)
    }

    /** [text] is the value's written form; [decimals] is its number of decimal places. */
    data class Number(val value: Double, val text: String, val decimals: Int) : Cell {
        override val name get() = text
    }

    data class Bool(val value: Boolean) : Cell {
        /**
         * Booleans are written in the uppercase spreadsheet form.
         */
        override val name get() = if (value) "TRUE" else "FALSE"
    }

    data class Date(val text: String) : Cell {
        override val name get() = text
    }

    /** A spreadsheet error; [code] is its error code. */
    data class Error(val code: String) : Cell {
        override val name get() = code
    }

    /** A cell without a calculated value; its name is empty. */
    data object Uncalculated : Cell {
        override val name = ""
    }

    /** A cell inside a merged range; [first] is the range's first cell. */
    data class Merged(val first: Cell) : Cell {
        /**
         * Empty even when first has a value; read first to get the merged range's content.
         */
        override val name = ""
    }
}
