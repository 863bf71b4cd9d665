package com.bradania.bench.desktop.services

import com.bradania.bench.records.TestName
import java.util.LinkedHashSet

// Allowed values of category parameters: fixed ids only, never free text.
internal val BOOLEAN: Set<String> = setOf("true", "false")

/**
 * Test ids plus the two fit names. Set union keeps order, with test entries first.
 */
internal val TESTS: Set<String> =
    TestName.entries.mapTo(LinkedHashSet()) { it.id } + setOf("linear_fit", "four_pl_fit")

internal val READERS: Set<String> = setOf("zotero", "mendeley", "read")

internal val FAMILY_APPS: Set<String> = setOf("zotero", "mendeley", "read", "latex", "check", "scout", "word")
