/*
 * Holds a recipe's column choices in one record, which RecipeData keeps as its columns field;
 * every field is nullable, so any of them can be left unset.
 */
package com.bradania.bench.records

data class RecipeColumns(
    val group: String?, val value: String?, val subject: String?,
    val groups: List<String>?, val condition: String?,
    val conditions: List<String>?, val x: String?, val y: List<String>?,
    val dose: String?, val response: List<String>?, val time: String?,
    val event: String?, val series: Map<String, List<String>>?
)
