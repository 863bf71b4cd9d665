package com.bradania.bench.workbench

import com.bradania.bench.data.DataException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Imports one file off disk as source text. A file larger than 200 MiB is
 * refused without being read, and a file that cannot be read is refused with
 * a message naming it instead of throwing.
 */
internal suspend fun importFile(
    file: Path,
    workbench: Workbench,
    record: String?,
    title: String?,
): Workbench.Opening = try {
    // 209_715_200 is 200 × 1024 × 1024. Checking the size first keeps oversized files out of
    // memory, since readAllBytes loads the whole file.
    if (Files.size(file) > 209_715_200L) {
        Workbench.Opening.Refused(
            message(
                "unreadable.${DataException.Reason.TooLarge.id}",
                "name" to file.name,
            ),
        )
    } else {
        Workbench.Opening.Opened(
            workbench.import(
                source = ImportSource.file(file.name, Files.readAllBytes(file), file),
                record = record,
                title = title,
            ),
        )
    }
} catch (e: IOException) {
    // Failures from both the size check and the read end up here.
    Workbench.Opening.Refused(message("unreadable.cannot_read", "name" to file.name))
}
