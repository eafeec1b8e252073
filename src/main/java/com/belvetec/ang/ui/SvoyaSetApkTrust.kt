/*
 * Checks an APK's signature with apksig and turns its signer certificates into a set of lowercase
 * hex SHA-256 digests. Two APKs count as the same signer only when these sets are equal, and a
 * failed or empty verification throws IllegalArgumentException.
 */
package com.belvetec.ang.ui

import com.android.apksig.ApkVerifier
import java.io.File
import java.security.MessageDigest

object SvoyaSetApkTrust {
    fun signerHashes(file: File, sdk: Int): Set<String> {
        // Min and max are both sdk, so verification targets exactly that one platform version.
        val result = ApkVerifier.Builder(file)
            .setMinCheckedPlatformVersion(sdk)
            .setMaxCheckedPlatformVersion(sdk)
            .build()
            .verify()
        require(result.isVerified) { "Не удалось проверить подпись APK" }
        return result.signerCertificates.map { certificate ->
            MessageDigest.getInstance("SHA-256")
                .digest(certificate.encoded)
                .joinToString("") { byte -> "%02x".format(byte) }
        }.toSet().also { hashes ->
            require(hashes.isNotEmpty()) { "В APK отсутствует подпись" }
        }
    }

    /** Сравнивает наборы SHA-256 хешей всех сертификатов подписи обоих APK. */
    fun sameSigner(candidate: File, installed: File, sdk: Int): Boolean =
        signerHashes(candidate, sdk) == signerHashes(installed, sdk)
}
