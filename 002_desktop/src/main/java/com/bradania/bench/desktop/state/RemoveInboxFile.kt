/*
 * Removes an inbox file by its path, returning the Boolean from f.remove.
 */
package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.BenchFamilyFiles

internal suspend fun removeInboxFile(f: BenchFamilyFiles, file: BenchFamilyFiles.InboxFile): Boolean =
    f.remove(file.path)
