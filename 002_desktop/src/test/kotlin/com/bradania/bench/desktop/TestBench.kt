/*
 * Scaffolding for desktop tests: a platform rooted in a temp folder, bench, which builds a
 * BenchApp on it, runs a test with the app as receiver and always quits it, an entitlement a test
 * can set, a shortcut to the open study and a polling wait. Because the app and documents folders
 * sit under the given directory, two bench runs on one directory share their settings.
 */
package com.bradania.bench.desktop

import com.bradania.bench.desktop.services.Services
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.Place
import com.bradania.bench.desktop.state.Platform
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.workbench.Entitlement
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** A machine in a temp folder; the folder choosers answer [chosen]. */
class TestPlatform(val dir: Path) : Platform {
    /**
     * Created as the platform is built, so it exists before the app first reads or writes there.
     */
    override val appFolder: Path = Files.createDirectories(dir.resolve("app"))
    override val usualPlace: Path = Files.createDirectories(dir.resolve("documents"))
    override val home: Path = dir
    override val iCloudDrive: Path? = null
    override val languages = listOf("en")
    var chosen: Path? = null
    /**
     * Both choosers ignore title and starting folder and answer chosen, which is null until a test
     * sets it.
     */
    override suspend fun chooseFolder(title: String, from: Path?): Path? = chosen
    override suspend fun chooseFile(title: String, from: Path?): Path? = chosen
    override fun now(): OffsetDateTime = OffsetDateTime.now()
    override fun show(path: Path) = Unit
}

/** Runs [test] against a fresh app on a temp machine, and leaves it afterwards. */
fun bench(
    dir: Path,
    services: (TestPlatform) -> Services = { Services.off() },
    entitlement: Entitlement = Paid(false),
    test: suspend BenchApp.(TestPlatform) -> Unit,
) = runBlocking {
    // With a SupervisorJob one failing child does not cancel the app's other jobs.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val platform = TestPlatform(dir)
    val app = newApp(platform, scope, services(platform), entitlement)
    try {
        app.test(platform)
    } finally {
        // The app quits while its scope still runs; only then is the scope cancelled.
        app.quit()
        scope.cancel()
    }
}

fun newApp(platform: TestPlatform, scope: CoroutineScope, services: Services = Services.off(), entitlement: Entitlement = Paid(false)) =
    BenchApp(platform, "1.0.0", scope, Dispatchers.IO, Dispatchers.Default, entitlement = entitlement, services = services)

/** An entitlement the test sets: paid by test code alone, never by the program. */
class Paid(override var isPro: Boolean) : Entitlement

/**
 * Throws ClassCastException when no study is open.
 */
val BenchApp.open: Study get() = (place.value as Place.Open).study

/** Waits up to five seconds for [done]. */
suspend fun eventually(done: () -> Boolean) {
    // 100 tries 50 ms apart make about five seconds; the last check throws IllegalStateException
    // if done still fails.
    repeat(100) {
        if (done()) return
        delay(50)
    }
    check(done()) { "not reached in time" }
}
