package com.bradania.bench.workbench

/** How a column's problem values are handled. */
enum class Handling(val id: String) {
    /**
     * Every id here is a distinct string, so one id names one handling.
     */
    CountAsMissing("count_as_missing"),
    LeaveOut("leave_out"),
    CorrectTheFile("correct_the_file"),
    Event("event"),
    Censored("censored"),
}
