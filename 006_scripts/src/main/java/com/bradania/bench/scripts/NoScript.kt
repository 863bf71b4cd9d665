package com.bradania.bench.scripts

/**
 * A script could not be written for this figure.
 */
class NoScript(val reason: ScriptRefusal, val detail: String) : Exception(detail)
