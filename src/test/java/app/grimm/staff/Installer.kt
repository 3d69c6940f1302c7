package app.grimm.staff

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import app.grimm.staff.update.InstallResultReceiver
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The system installer's part that Robolectric's installer lacks: its result, sent through the
 * PendingIntent that InstallCommitter made, and the removal of a session that has finished.
 */
object Installer {
    private val app get() = RuntimeEnvironment.getApplication()

    fun answer(id: Int, status: Int, consent: Intent? = null) {
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) app.packageManager.packageInstaller.abandonSession(id)
        val result = Intent(app, InstallResultReceiver::class.java)
            .setAction(InstallResultReceiver.ACTION).setData(Uri.parse("grimm-update://install/$id"))
        PendingIntent.getBroadcast(app, id, result, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, consent))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Installs the new version, as a succeeded session leaves the device. */
    fun installed(code: Int, name: String) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            longVersionCode = code.toLong(); versionName = name
        }
    }

    /** From an available or ready update to a committed install session, as the page asks for it; its id. */
    fun pending(activity: MainActivity): Int {
        assertEquals("ready", Device.data(activity, "downloadUpdate").getString("phase"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("pending", Device.data(activity, "requestInstall").getString("phase"))
        return app.packageManager.packageInstaller.mySessions.single().sessionId
    }
}
