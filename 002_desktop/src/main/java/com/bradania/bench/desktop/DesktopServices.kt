package com.bradania.bench.desktop

import com.bradania.bench.desktop.services.BenchTelemetry
import com.bradania.bench.desktop.services.ClientInfo
import com.bradania.bench.desktop.services.CrashScrubber
import com.bradania.bench.desktop.services.DesktopCrashReporting
import com.bradania.bench.desktop.services.DesktopTelemetryDeck
import com.bradania.bench.desktop.services.Family
import com.bradania.bench.desktop.services.FamilyFolder
import com.bradania.bench.desktop.services.SentryScrubber
import com.bradania.bench.desktop.services.ServiceStore
import com.bradania.bench.desktop.services.Services
import com.bradania.bench.desktop.services.Updates
import com.bradania.bench.desktop.services.UrlConnectionHttp
import com.bradania.bench.desktop.services.firstSessionDate
import java.awt.Desktop
import java.net.URI
import java.nio.file.Path

/**
 * Builds the [Services] for the desktop app: the store the controllers persist
 * through, telemetry and crash reporting, the family client, updates with a
 * browser launcher, and the product's [ClientInfo] stamp.
 */
object DesktopServices {
    fun create(
        platform: DesktopPlatform,
        env: (String) -> String? = System::getenv,
    ): Services {
        // A missing os.arch becomes an empty string rather than null.
        val client = ClientInfo(
            ClientInfo.desktopOs(System.getProperty("os.name")),
            DesktopBuild.VERSION,
            DesktopBuild.BUILD,
            System.getProperty("os.arch").orEmpty(),
        )
        val packaged = platform.isPackaged
        // Sending is on for packaged builds, or when the debug env var is set.
        val debugObserve = packaged || env("BRADANIA_BENCH_OBSERVABILITY_DEBUG") == "1"
        // The API override only applies to unpackaged runs.
        val baseUrl = (env("BRADANIA_BENCH_API")?.trim()?.trimEnd('/')
            ?.takeIf { !packaged && it.startsWith("http") }
            ?: "https://api.example")
        val store = ServiceStore(platform.appFolder.resolve("services.json"))

        // Environment-scrub anchors for the Sentry pipeline.
        SentryScrubber.setEnvironment(
            CrashScrubber.Environment.of(
                System.getProperty("user.home"),
                System.getProperty("user.name"),
            ),
        )

        val telemetry = BenchTelemetry(
            DesktopTelemetryDeck(client),
            DesktopBuild.TELEMETRYDECK_APP_ID,
            packaged, debugObserve,
            firstSessionDate = store::firstSessionDate,
            user = store::analyticsId,
        )
        // The last flag is true only for unpackaged runs with the debug env var set to "1".
        val crashes = DesktopCrashReporting(
            client,
            DesktopBuild.SENTRY_DSN,
            packaged,
            debugObserve,
            !packaged && debugObserve,
        )
        val http = UrlConnectionHttp()
        // A non-blank BRADANIA_FAMILY_DIR overrides the per-OS family location.
        val familyFolder = env("BRADANIA_FAMILY_DIR")
            ?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
            ?: FamilyFolder.location(client.os, platform.home, env)
        val family = Family(FamilyFolder(familyFolder), client.os,
            platform.appFolder.resolve("family-v1.json"), store,
            Family.source(http, Family.remoteUrl(baseUrl)))
        return Services(
            store, telemetry, crashes,
            Updates.of(store, client, baseUrl, http, ::browse),
            family, client.version,
            ::browse,
        )
    }

    /** Best-effort system-browser launch; failures are ignored. */
    fun browse(url: String) {
        val host = System.getProperty("os.name").lowercase()
        if (host.startsWith("linux")) {
            // Try xdg-open first; fall back to the AWT desktop API below.
            val opened = runCatching {
                // Success means only that the process started; a later xdg-open failure still
                // returns without trying AWT.
                ProcessBuilder("xdg-open", url).redirectErrorStream(true).start()
            }.isSuccess
            if (opened) return
        }
        // A malformed URL or an unsupported Desktop action throws here, and runCatching discards
        // it.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }
}
