package com.bradania.bench.desktop

import com.bradania.bench.desktop.account.DesktopAccount
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.records.ResearchFolder
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.io.TempDir

/** The start as main() wires it, from the environment to the opened study; only the window is left out. */
class MainStartTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `main's wiring opens the study BRADANIA_BENCH_FOLDER asks for`() = runBlocking {
        val root = dir.resolve("Drift").also { ResearchFolder.create(it, "Drift", "en") }
        val env = mapOf(
            "BRADANIA_BENCH_FOLDER" to "$root", "BRADANIA_BENCH_APP_FOLDER" to "$dir/app",
            "BRADANIA_BENCH_PLACE" to "$dir", "BRADANIA_FAMILY_DIR" to "$dir/family",
            // The account and update calls go to this machine, where nothing answers.
            "BRADANIA_BENCH_API" to "https://localhost:1",
        )::get
        // As in main(), with the environment given instead of read.
        val platform = DesktopPlatform(env)
        val account = DesktopAccount.create(platform.appFolder, platform.home, "1.0.0", "1",
            CoroutineScope(SupervisorJob() + Dispatchers.Default), env)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val app = BenchApp(platform, "1.0.0", scope, Dispatchers.IO.limitedParallelism(1),
            Dispatchers.Default.limitedParallelism(1), entitlement = account, services = DesktopServices.create(platform, env))
        try {
            withContext(Dispatchers.Main) { account.startApp(app, platform) }
            assertEquals(root, app.open.folder.root)
            assertEquals("Drift", app.open.view.value.title)
        } finally {
            withContext(Dispatchers.Main) { quitApp(app) }
            scope.cancel()
        }
    }
}
