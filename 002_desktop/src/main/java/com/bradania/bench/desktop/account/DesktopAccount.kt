package com.bradania.bench.desktop.account

import com.bradania.bench.desktop.services.FamilyFolder
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Wires up the account for this device.
 *
 * The cloud address may be overridden through `BRADANIA_BENCH_API`, but only
 * outside a packaged build and only with an https address.
 */
object DesktopAccount {
    fun create(
        appFolder: Path,
        home: Path,
        version: String,
        build: String,
        scope: CoroutineScope,
        env: (String) -> String? = System::getenv,
    ): Account {
        // Read once so the client header, user agent and family folder all name the same platform.
        val os = BradaniaServer.desktopOs()
        // jpackage sets this property when the app runs as a packaged build.
        val isPackaged = System.getProperty("jpackage.app-path") != null
        val base =
            env("BRADANIA_BENCH_API")
                ?.trim()
                ?.trimEnd('/')
                ?.takeIf { !isPackaged && it.startsWith("https://") }
                ?: "https://service.example"
        val server =
            BradaniaServer(
                client = BradaniaServer.clientHeader(os, version, build),
                base = base,
                userAgent = "BradaniaBench/$version ($os)",
            )

        // The family folder may be overridden through BRADANIA_FAMILY_DIR.
        val familyDir =
            env("BRADANIA_FAMILY_DIR")
                ?.takeIf { it.isNotBlank() }
                ?.let(Path::of)
                ?: FamilyFolder.location(os, home, env)

        return Account(
            server = server,
            file = AccountFile(appFolder.resolve("account.json")),
            family = OwnerLicences(familyDir),
            scope = scope,
            openUrl = Browser::open,
        )
    }
}
