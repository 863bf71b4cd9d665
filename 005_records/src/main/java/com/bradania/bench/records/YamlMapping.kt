/*
 * Pairs a mapping's plain values with per-key source spans and a flow-style flag.
 */
package com.bradania.bench.records

class YamlMapping(val values: Map<String, Any?>, val entries: List<YamlEntry>, val flow: Boolean)
