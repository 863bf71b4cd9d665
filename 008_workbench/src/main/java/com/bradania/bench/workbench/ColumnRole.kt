package com.bradania.bench.workbench

/** A column's job in the data, and every kind's input role. */
enum class ColumnRole(val id: String, val isShared: Boolean = false) {
    Unused("unused"),
    Group("group"),
    Condition("condition"),
    Subject("subject"),
    Value("value"),
    X("x"),
    Y("y"),
    Dose("dose"),
    Response("response"),
    Time("time"),
    Event("event"),
    /**
     * Only these last three roles are marked shared; every other role keeps the default false.
     */
    OneGroup("one_group", isShared = true),
    OneCondition("one_condition", isShared = true),
    Replicate("replicate", isShared = true),
}
