/*
 * Makes the same call as placeInboxFiles, f.inbox(), with no filtering.
 */
package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.BenchFamilyFiles

internal suspend fun readInboxItems(f: BenchFamilyFiles): List<BenchFamilyFiles.InboxFile> = f.inbox()
