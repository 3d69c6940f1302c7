/*
 * Handles install-status broadcasts. It checks the action, the session id and a data URI built
 * from that id, and passes the status to InstallJournal only when the session matches the stored
 * record. When the status asks for user action, the system's confirmation intent is handed to
 * InstallConsent.offer.
 */
package app.grimm.staff.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class InstallResultReceiver : BroadcastReceiver() {
    companion object { const val ACTION = "app.grimm.staff.UPDATE_RESULT" }

    override fun onReceive(context: Context, intent: Intent) {
        val session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        if (session < 0 || intent.action != ACTION ||
            intent.dataString != "grimm-update://install/$session") return
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        // A broadcast with no status extra is ignored rather than recorded.
        if (status == Int.MIN_VALUE) return
        if (!InstallJournal.matches(context, session)) return
        InstallJournal.callback(context, session, status)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 and later use the typed getter, and older releases fall back to the
            // deprecated one.
            val consent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(
                    Intent.EXTRA_INTENT,
                    Intent::class.java
                )
            else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            }
            if (consent != null) {
                InstallConsent.offer(context, session, consent)
            }
        }
    }
}
