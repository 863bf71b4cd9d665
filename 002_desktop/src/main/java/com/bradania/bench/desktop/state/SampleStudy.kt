package com.bradania.bench.desktop.state

import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.UuidV7
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream

/** Materialises the packed sample study as a fresh research folder with its own folder id.*/
object SampleStudy {
    /** A fresh copy of the sample in `language`, as a research folder under `place`.*/
    fun copy(place: Path, name: String, language: String): ResearchFolder {
        // The name comes from Names.free, which is given a test for whether the name already
        // exists under place.
        val root = place.resolve(Names.free(name) { Files.exists(place.resolve(it)) })

        val zip = checkNotNull(
            SampleStudy::class.java.getResourceAsStream("/sample/$language.zip"),
        ) { "the sample $language is not packed" }
        ZipInputStream(zip.buffered()).use { entries ->
            while (true) {
                val entry = entries.nextEntry ?: break
                // Normalising before the prefix check stops a ".." entry from writing outside
                // root. It fails with the entry's name instead.
                val target = root.resolve(entry.name).normalize()
                check(target.startsWith(root), entry::getName)
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                    continue
                }
                // Parent directories are created here because the archive may not list them as
                // entries.
                Files.createDirectories(target.parent)
                var bytes = entries.readAllBytes()
                // Only the "id:" line is rewritten, so each copy gets a new UuidV7. If the file
                // has no such line, it is copied unchanged.
                if (entry.name == FOLDER_INFO) {
                    // Every copy is its own folder.
                    bytes = ID.replace(bytes.decodeToString(), "id: ${UuidV7().next()}").toByteArray()
                }
                Files.write(target, bytes)
            }
        }

        // The folder spine.
        listOf("records", "figures", "data", ".bradania/history").forEach { Files.createDirectories(root.resolve(it)) }

        return checkNotNull(ResearchFolder.open(root)) { "the sample has no $FOLDER_INFO" }
    }

    private const val FOLDER_INFO = ".bradania/folder.yaml"
    private val ID = Regex("""(?m)^id: \S+$""")
}
