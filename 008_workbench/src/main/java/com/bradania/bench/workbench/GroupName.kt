package com.bradania.bench.workbench

/**
 * One group found in the file, by file name and bench name.
 *
 * @property name The group as it is written in the data file.
 * @property label The group's bench name.
 */
data class GroupName(val name: String, val label: String)
