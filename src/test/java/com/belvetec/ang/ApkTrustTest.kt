/*
 * Checks that SvoyaSetApkTrust.sameSigner accepts only an APK signed with the same key as the
 * installed one. Each test builds real APKs from the build's resource package, which is copied
 * into a temporary folder. The copy is signed with keys that keytool generates on the spot.
 */
package com.belvetec.ang

import com.android.apksig.ApkSigner
import com.belvetec.ang.ui.SvoyaSetApkTrust
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

class ApkTrustTest {
    @get:Rule val folder = TemporaryFolder()

    /** The app's own resource package from the build: a real, unsigned APK with its manifest. */
    private fun unsigned(): File = File("target/resources.ap_").copyTo(folder.newFile(), overwrite = true)

    /** A fresh key pair and self-signed certificate from the JDK's keytool. */
    private fun key(name: String): ApkSigner.SignerConfig {
        val store = File(folder.root, "$name.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // keytool writes a PKCS12 keystore holding one RSA key pair and a self-signed certificate
        // under the given alias.
        val process = ProcessBuilder(keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "secret",
            "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=$name").inheritIO().start()
        // Fails fast if keytool exits with an error, before the keystore is read.
        check(process.waitFor() == 0)
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        return ApkSigner.SignerConfig.Builder(name, keys.getKey(name, "secret".toCharArray()) as PrivateKey,
            listOf(keys.getCertificate(name) as X509Certificate)).build()
    }

    /**
     * Each call signs a fresh copy of the unsigned package, so two calls with one key give two
     * distinct files.
     */
    private fun signed(key: ApkSigner.SignerConfig): File = folder.newFile().also { out ->
        ApkSigner.Builder(listOf(key)).setInputApk(unsigned()).setOutputApk(out).setMinSdkVersion(26).build().sign()
    }

    @Test
    fun onlyAnApkSignedWithTheInstalledKeyIsTrusted() {
        val ours = key("ours")
        val installed = signed(ours)
        // Two separately signed files that share one key must match.
        assertTrue(SvoyaSetApkTrust.sameSigner(signed(ours), installed, 35))
        assertFalse(SvoyaSetApkTrust.sameSigner(signed(key("other")), installed, 35))
        // An unsigned APK has no signer to compare, and sameSigner must reject it with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { SvoyaSetApkTrust.sameSigner(unsigned(), installed, 35) }
    }
}
