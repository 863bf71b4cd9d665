package com.bradania.bench.desktop.services

import com.bradania.family.FamilyProduct
import com.bradania.family.FamilyProductList
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.io.path.name
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Write a whole file: the complete new text either reaches the file or the
    old one stays in place, never a half of each. A crash mid-write orphans a
    hidden temporary sibling. [durable] waits until the text is on the disk before the rename;
    without [overwrite] an existing file is left alone and the write fails. */
fun writeWhole(file: Path, text: String, durable: Boolean = false, overwrite: Boolean = true) {
    if (!overwrite && Files.exists(file)) throw FileAlreadyExistsException(file.toString())
    // toAbsolutePath gives a bare file name a parent directory.
    Files.createDirectories(file.toAbsolutePath().parent)
    // A sibling keeps the rename on one filesystem; the random part keeps concurrent writers
    // apart.
    val temporary = file.resolveSibling(
        ".${file.name}.${UUID.randomUUID()}.tmp",
    )
    try {
        Files.writeString(temporary, text)
        if (durable) FileChannel.open(temporary, StandardOpenOption.WRITE).use { it.force(true) }
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // No atomic rename here: fall back to a plain replacing move.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After a successful move this does nothing; after a failure it removes the partial
        // temporary.
        Files.deleteIfExists(temporary)
    }
}

/**
 * The other family apps: the catalog (bundled, merged with the remote list cached in [cacheFile])
 * and which of them are installed here, as their marks in [folder] tell.
 */
class Family(
    val folder: FamilyFolder,
    private val os: String,
    private val cacheFile: Path,
    private val store: ServiceStore,
    private val source: suspend () -> String?,
    private val now: () -> Instant = Instant::now,
) {
    private val listed = MutableStateFlow(BradaniaApps.listed(cached()))
    val products: StateFlow<List<FamilyProduct>> = listed

    private val here = MutableStateFlow<Set<String>>(emptySet())
    val installed: StateFlow<Set<String>> = here

    /** Reads the marks in the family folder again. */
    fun lookHere() {
        here.value = folder.appsHere()
    }

    fun page(product: FamilyProduct): String? = BradaniaApps.page(product, os)

    /** Fetches the remote list when the last fetch is older than [INTERVAL]; a failure keeps the cache. */
    suspend fun refresh() {
        lookHere()
        val checked = store.state.value.familyCheckedAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val at = now()
        if (checked != null && checked <= at && Duration.between(checked, at) < INTERVAL) return
        val text = source() ?: return
        val list = runCatching { FamilyProductList.decode(text) }.getOrNull() ?: return
        try {
            writeWhole(cacheFile, text)
        } catch (_: IOException) {
        }
        store.change { it.copy(familyCheckedAt = at.toString()) }
        listed.value = BradaniaApps.listed(list)
    }

    private fun cached(): FamilyProductList? = try {
        if (Files.isRegularFile(cacheFile)) FamilyProductList.decode(Files.readString(cacheFile)) else null
    } catch (_: Exception) {
        null
    }

    companion object {
        val INTERVAL: Duration = Duration.ofHours(24)

        /** Fetches the catalog text; null when unreachable or not a 2xx. */
        fun source(http: Http, url: String): suspend () -> String? = {
            http.text(url, mapOf("Accept" to "application/json"))
        }

        fun remoteUrl(base: String): String = "${base.trimEnd('/')}/api/family/products"
    }
}
