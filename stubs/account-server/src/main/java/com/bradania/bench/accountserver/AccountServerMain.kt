// Starts the account-server stand-in (see AccountServer) from the command line:
//   AccountServerMain [--port N] [--keystore PATH] [--password PW]
// or from ACCOUNT_SERVER_PORT, ACCOUNT_SERVER_KEYSTORE, ACCOUNT_SERVER_PASSWORD; arguments win.
@file:JvmName("AccountServerMain")

package com.bradania.bench.accountserver

import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val given = args.toList().chunked(2).associate { it[0] to it.getOrNull(1) }
    fun setting(arg: String, env: String): String? = given[arg] ?: System.getenv(env)?.takeIf { it.isNotBlank() }

    val port = setting("--port", "ACCOUNT_SERVER_PORT")?.toIntOrNull() ?: 8443
    val keystore = setting("--keystore", "ACCOUNT_SERVER_KEYSTORE")?.let(Path::of)
    val password = setting("--password", "ACCOUNT_SERVER_PASSWORD") ?: DevCertificate.DEFAULT_PASSWORD
    if (keystore == null || !Files.isRegularFile(keystore)) {
        System.err.println("account-server: give the keystore made by make-cert.sh with --keystore or ACCOUNT_SERVER_KEYSTORE")
        exitProcess(2)
    }
    val server = AccountServer().start(port, keystore, password.toCharArray())
    println("[account-server] listening on ${server.base} (update ${AccountServer.UPDATE_PATH}, catalogue ${AccountServer.CATALOGUE_PATH})")
    println("[account-server] nothing is sold here: Pro is never granted")
}
