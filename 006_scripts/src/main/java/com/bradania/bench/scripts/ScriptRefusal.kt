package com.bradania.bench.scripts

/** Why no script could be written; the [id] names the finding `script_<id>`. */
enum class ScriptRefusal(val id: String) {
    /** The data are laid out in a form the scripts cannot read as the figure did. */
    DataForm("data_form"),

    /** The data file is gone or is not the one the figure was drawn from. */
    DataChanged("data_changed"),
}
