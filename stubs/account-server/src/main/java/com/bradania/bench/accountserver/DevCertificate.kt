// Part of the account-server stand-in (see AccountServer): makes the self-signed localhost certificate that
// make-cert.sh makes, from code, so tests can start the stand-in without running the script.
package com.bradania.bench.accountserver

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * A self-signed certificate for `localhost` and 127.0.0.1: the key in [keystore], the certificate alone in
 * [truststore], both PKCS12 with [password]. Made with the JDK's keytool, as make-cert.sh does.
 */
class DevCertificate(val keystore: Path, val truststore: Path, val password: String) {

    /** A TLS context that trusts this certificate only, for a client in the same process. */
    fun trustingContext(): SSLContext {
        val trusted = KeyStore.getInstance("PKCS12")
        Files.newInputStream(truststore).use { trusted.load(it, password.toCharArray()) }
        val managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        managers.init(trusted)
        return SSLContext.getInstance("TLS").apply { init(null, managers.trustManagers, null) }
    }

    companion object {
        const val KEYSTORE = "localhost.p12"
        const val TRUSTSTORE = "truststore.p12"
        const val DEFAULT_PASSWORD = "changeit"

        /** Makes the certificate in [dir] (created if needed), replacing one made there before. */
        fun make(dir: Path, password: String = DEFAULT_PASSWORD): DevCertificate {
            Files.createDirectories(dir)
            val keystore = dir.resolve(KEYSTORE)
            val truststore = dir.resolve(TRUSTSTORE)
            val cer = dir.resolve("localhost.cer")
            for (old in listOf(keystore, truststore, cer)) Files.deleteIfExists(old)
            keytool("-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", password)
            keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", keystore.toString(),
                "-storepass", password, "-file", cer.toString())
            keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", cer.toString(),
                "-storetype", "PKCS12", "-keystore", truststore.toString(), "-storepass", password)
            return DevCertificate(keystore, truststore, password)
        }

        private fun keytool(vararg args: String) {
            val tool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
            val process = ProcessBuilder(listOf(tool) + args).redirectErrorStream(true).start()
            val output = process.inputStream.use { it.readBytes().decodeToString() }
            if (process.waitFor() != 0) throw IOException("keytool ${args.first()} failed: $output")
        }
    }
}
