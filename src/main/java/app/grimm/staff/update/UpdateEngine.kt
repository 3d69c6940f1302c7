/*
 * Drives one named update channel. It checks the source for a manifest, downloads and verifies the
 * APK in a private directory, and returns the verified file for installation, with UpdateMachine
 * tokens guarding each phase. The raw manifest is kept in preferences named after the channel and
 * parsed again at construction, so a restart restores the candidate, and a file that still
 * verifies goes straight to ready. Check and download refuse to run while InstallJournal is not
 * idle.
 */
package app.grimm.staff.update

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException

class UpdateEngine(private val c: Context, private val source: UpdateSource, private val name: String) {
    private val machine = UpdateMachine()
    private val prefs = c.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val directory = File(c.filesDir, name)
    private val file = File(directory, "download.apk")
    @Volatile private var candidate: UpdateManifest? = null
    @Volatile private var downloaded = 0L
    @Volatile private var error: String? = null

    init {
        // The name becomes both a preferences file and a directory under filesDir, so it is
        // limited to 1 to 48 lowercase letters, digits and hyphens.
        require(Regex("[a-z0-9-]{1,48}").matches(name))
        try {
            val raw = prefs.getString("manifest", null)
            val restored = raw?.let { ManifestPolicy.parse(it, installed(), Build.VERSION.SDK_INT) }
            if (restored != null) {
                candidate = restored
                // An existing file counts as fully downloaded only if it verifies against the
                // restored manifest; otherwise the phase is restored to available and downloaded
                // stays 0.
                if (file.isFile && ApkIdentityVerifier.verify(c, file, restored)) {
                    downloaded = restored.apkSizeBytes
                    machine.restoreReady()
                } else {
                    machine.restoreAvailable()
                }
            }
        } catch (e: Exception) {
            error = "restore_failed"
        }
    }

    data class Snapshot(val phase: UpdateMachine.Phase, val downloaded: Long, val candidate: UpdateManifest?, val error: String?)

    /**
     * Uses longVersionCode on API 28 and later and the int versionCode below it, and rejects
     * values outside 1..Int.MAX_VALUE before narrowing to Int.
     */
    private fun installed() = c.packageManager.getPackageInfo(c.packageName, 0).let { info ->
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()).also { require(it in 1..Int.MAX_VALUE.toLong()) }.toInt()
    }

    fun snapshot() = Snapshot(machine.phase(), downloaded, candidate, error)

    fun check(): Boolean {
        if (InstallJournal.state(c) != "idle") {
            error = "install_unresolved"
            return false
        }
        val token = machine.beginCheck()
        if (token == null) return false
        var resolved = false
        try {
            val raw = source.manifest()
            val parsed = ManifestPolicy.parse(raw, installed(), Build.VERSION.SDK_INT)
            val editor = prefs.edit()
            // The raw text is stored rather than the parsed object, and a manifest that does not
            // parse removes the stored one; commit is synchronous, so a failed write throws before
            // any field changes.
            if (parsed == null) editor.remove("manifest") else editor.putString("manifest", raw)
            if (!editor.commit()) throw IOException("Cannot persist update manifest")
            // A downloaded file that still verifies against the new manifest stays ready.
            val ready = parsed?.takeIf { file.isFile && ApkIdentityVerifier.verify(c, file, it) }
            candidate = parsed
            downloaded = ready?.apkSizeBytes ?: 0
            error = null
            machine.endCheck(token, parsed != null, ready != null)
            resolved = parsed != null
        } catch (e: Exception) {
            error = "check_failed"
            // After a failure the previous candidate is kept, and the machine is told whether one
            // still exists; a ready download stays ready.
            machine.endCheck(token, candidate != null)
        }
        return resolved
    }

    fun download(): Boolean {
        if (InstallJournal.state(c) != "idle") {
            error = "install_unresolved"
            return false
        }
        val manifest = candidate
        if (manifest == null) return false
        val token = machine.beginDownload()
        if (token == null) return false
        var succeeded = false
        downloaded = 0
        error = null
        try {
            if (!directory.exists() && !directory.mkdirs()) throw IOException("Cannot create private update directory")
            if (file.exists() && !file.delete()) throw IOException("Cannot replace previous temporary file")
            source.download(manifest, file, { written, _ -> downloaded = written }, { machine.isCancelled(token) })
            if (machine.isCancelled(token) || !ApkIdentityVerifier.verify(c, file, manifest)) throw IOException("APK verification failed")
            if (machine.isCancelled(token)) throw IOException("Cancelled")
            machine.endDownload(token, true)
            // Success is judged by the phase after endDownload rather than by the call itself; any
            // other phase discards the file and reports cancelled.
            succeeded = machine.phase() == UpdateMachine.Phase.READY
            if (!succeeded) {
                file.delete()
                downloaded = 0
                error = "cancelled"
            }
        } catch (e: Exception) {
            file.delete()
            error = if (!machine.isCancelled(token)) "download_failed" else "cancelled"
            downloaded = 0
            machine.endDownload(token, false)
        }
        return succeeded
    }

    fun cancelDownload() {
        machine.cancelDownload()
    }
    fun beginInstall(): Boolean = machine.beginInstall()
    fun installFailed(): Boolean = machine.installFailed()

    fun verifiedFile(): File? {
        val manifest = candidate
        if (manifest == null) return null
        // The file is verified again on every call. A missing or failing file is deleted, progress
        // is reset, download_failed is reported and invalidateInstalling is called.
        if (!file.isFile || !ApkIdentityVerifier.verify(c, file, manifest)) {
            file.delete()
            downloaded = 0
            error = "download_failed"
            machine.invalidateInstalling()
            return null
        }
        return file
    }
}
