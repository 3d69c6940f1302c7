/*
 * Commits a staged PackageInstaller session that updates this app, and only after guard checks
 * pass. The install result arrives as a broadcast to InstallResultReceiver. commit is synchronized
 * on the object so that two commits cannot interleave their checks and journal writes.
 */
package app.grimm.staff.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build

object InstallCommitter {
    @Synchronized
    fun commit(c: Context, id: Int, before: Int, expected: Int): Boolean {
        val installer = c.packageManager.packageInstaller
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) c.packageManager.getPackageInfo(c.packageName, 0)
            .longVersionCode else @Suppress("DEPRECATION") c.packageManager.getPackageInfo(c.packageName, 0)
            .versionCode.toLong()
        val session = installer.getSessionInfo(id) ?: return false
        // All guards must hold: the installed code still equals before, expected is greater than
        // before (41 to 42 passes, 42 to 42 fails), the session targets this package, exactly one
        // own session has this id, and the journal accepts begin.
        if (current != before.toLong() || expected <= before ||
            session.appPackageName != c.packageName ||
            installer.mySessions.count { it.sessionId == id } != 1 ||
            !InstallJournal.begin(c, id, before, expected)) return false
        return try {
            val intent = Intent(c, InstallResultReceiver::class.java)
                .setAction(InstallResultReceiver.ACTION)
                .setData(Uri.parse("grimm-update://install/$id"))
            val pending = PendingIntent.getBroadcast(c, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
            installer.openSession(id).use { it.commit(pending.intentSender) }
            true
        } catch (_: Exception) {
            // The journal already recorded begin, so the failure is reported through the same
            // callback path before the session is abandoned.
            InstallJournal.callback(c, id, PackageInstaller.STATUS_FAILURE)
            runCatching { installer.abandonSession(id) }
            false
        }
    }
}
