/*
 * Decides whether a downloaded APK may count as an update of the running app. It first checks the
 * file's size and SHA-256 against the UpdateManifest. It then requires the APK's sole signer to
 * equal the installed app's single certificate. Next it compares the package name, version code,
 * version name and minSdk with the manifest, and finally hashes the file again. Any thrown
 * exception, including a failed require, makes verify return false.
 */
package app.grimm.staff.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.io.File
import java.security.MessageDigest

object ApkIdentityVerifier {
    private const val MAX_APK_BYTES = 262_144_000L

    fun verify(context: Context, file: File, manifest: UpdateManifest): Boolean {
        return try {
            if (!matches(file, manifest)) return false
            val packageManager = context.packageManager
            // On P and later the current certificate comes from SigningInfo; older releases fall
            // back to the deprecated signatures array.
            val installedCertificate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = requireNotNull(
                    packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo,
                )
                // Multiple signers or a rotation history make require throw, and the catch turns
                // that into false.
                require(!signingInfo.hasMultipleSigners() && !signingInfo.hasPastSigningCertificates())
                requireNotNull(signingInfo.apkContentsSigners).single()
            } else
                @Suppress("DEPRECATION")
                requireNotNull(packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures).single()
            if (!ApkCryptoVerifier.verify(file, installedCertificate.toByteArray(), Build.VERSION.SDK_INT)) return false
            val archiveInfo = packageManager
                .getPackageArchiveInfo(file.absolutePath, 0)
                ?: return false
            val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archiveInfo.longVersionCode
            else @Suppress("DEPRECATION") archiveInfo.versionCode.toLong()
            val archiveMinSdk = requireNotNull(archiveInfo.applicationInfo).minSdkVersion
            // The file is hashed again in case it changed while being verified
            archiveInfo.packageName == context.packageName &&
                archiveVersion == manifest.versionCode.toLong() &&
                archiveInfo.versionName == manifest.versionName &&
                archiveMinSdk == manifest.minSdk &&
                matches(file, manifest)
        } catch (e: Exception) {
            false
        }
    }

    private fun matches(file: File, manifest: UpdateManifest): Boolean {
        // The size is checked before hashing, so a file of the wrong length or over the limit is
        // rejected without being read.
        if (file.length() != manifest.apkSizeBytes || file.length() > MAX_APK_BYTES) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces lowercase hex, so byte 0x0a becomes "0a"; the manifest hash must be lowercase
        // to compare equal.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return actual == manifest.apkSha256
    }
}
