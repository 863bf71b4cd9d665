/*
 * Groups size caps; the default unpacked cap is 314,572,800 bytes, which is 300 MiB.
 */
package com.bradania.bench.data

data class WorkbookLimits(
    val unpackedBytes: Long = 300L * 1024 * 1024,
    val parts: Int = 10_000,
    val cells: Int = 5_000_000,
    val area: Long = 20_000_000,
)
