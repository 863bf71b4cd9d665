package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.BenchFamilyFiles

/**
 * Same call as removeInboxFile: only file.path is passed to remove.
 */
internal suspend fun removeInboxFile3(f: BenchFamilyFiles, file: BenchFamilyFiles.InboxFile): Boolean =
    f.remove(file.path)
