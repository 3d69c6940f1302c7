/*
 * Checks an APK's signature with apksig for exactly the running platform level, and accepts it
 * only when one signer with no rotation lineage matches the given certificate bytes; any exception
 * yields false.
 */
package app.grimm.staff.update

import com.android.apksig.ApkVerifier

import java.io.File
import java.security.MessageDigest

object ApkCryptoVerifier {
    fun verify(file: File, installedCertificate: ByteArray, sdk: Int): Boolean = try {
        val result = ApkVerifier.Builder(file)
            .setMinCheckedPlatformVersion(sdk)
            .setMaxCheckedPlatformVersion(sdk)
            .build()
            .verify()
        // Only a single signer without rotation history is accepted
        result.isVerified &&
            result.signingCertificateLineage == null &&
            result.signerCertificates.size == 1 &&
            MessageDigest.isEqual(result.signerCertificates.single().encoded, installedCertificate)
    } catch (e: Exception) {
        false
    }
}
