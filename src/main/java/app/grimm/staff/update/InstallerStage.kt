/*
 * Writes a verified APK into a new PackageInstaller session and returns the session id without
 * committing it. Before anything is written, it requires that the manifest version is newer than
 * the installed one, that the file passes ApkIdentityVerifier and that the app has no session of
 * its own open; then it sets the journal's staging flag. The bytes are hashed as they are written,
 * so the copy that actually went into the session is checked against the manifest's size and
 * SHA-256. On failure the session is abandoned and the flag cleared. If abandoning throws, the
 * flag stays set and the journal reports recovery_required.
 */
package app.grimm.staff.update

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException
import java.security.MessageDigest

object InstallerStage {
    @Synchronized fun stage(
        context: Context,
        file: File,
        manifest: UpdateManifest,
        cancelled: () -> Boolean
    ): Int {
        val current = context.packageManager.getPackageInfo(context.packageName, 0)
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) current.longVersionCode
            else {
                @Suppress("DEPRECATION") current.versionCode.toLong()
            }
        require(manifest.versionCode > installed)
        require(ApkIdentityVerifier.verify(context, file, manifest))
        val packageInstaller = context.packageManager.packageInstaller
        check(packageInstaller.mySessions.isEmpty()) { "An install session is already active" }
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(manifest.apkSizeBytes)
        // On API 31 and later the install always asks the user for confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(
            PackageInstaller.SessionParams.USER_ACTION_REQUIRED
        )
        // Fails while an earlier flag or record remains, and no session has been created at that
        // point.
        check(InstallJournal.markStaging(context)) { "Unresolved staging recovery" }
        var sessionId: Int? = null
        try {
            val id = packageInstaller.createSession(params)
            sessionId = id
            packageInstaller.openSession(id).use { openSession ->
                file.inputStream().use { input ->
                    openSession.openWrite("base.apk", 0, manifest.apkSizeBytes).use { output ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        val buffer = ByteArray(65_536)
                        var copied = 0L
                        while (true) {
                            if (cancelled()) throw java.util.concurrent.CancellationException()
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // Stops as soon as the stream passes the declared size, which is also
                            // the length given to openWrite.
                            if (copied > manifest.apkSizeBytes) throw IOException("APK grew while staging")
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                        if (cancelled()) throw java.util.concurrent.CancellationException()
                        // Lowercase two-digit hex, which matches the format ManifestPolicy
                        // requires for apkSha256.
                        val streamedHash = digest.digest().joinToString("") { "%02x".format(it) }
                        if (copied != manifest.apkSizeBytes || streamedHash != manifest.apkSha256) {
                            throw IOException("APK changed while staging")
                        }
                        // Flushes the written bytes to the session before the id is returned.
                        openSession.fsync(output)
                    }
                }
            }
            return id
        } catch (e: Exception) {
            // A null sessionId means createSession itself failed, so there is nothing to abandon
            // and the flag can be cleared.
            if (sessionId == null || runCatching { packageInstaller.abandonSession(sessionId) }.isSuccess) {
                InstallJournal.clearStaging(context)
            }
            throw e
        }
    }
}
