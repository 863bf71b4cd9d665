package com.bradania.bench.records

/** The reported spread: standard deviation, standard error, a 95% confidence interval, the
 *  interquartile range, or a range (min-max). */
enum class Spread(override val id: String) : Choice {
    Sd("sd", ),
    Sem("sem", ),
    Ci95("ci95", ),
    Iqr("iqr", ),
    Range("range", ),
    None("none", ),
}
