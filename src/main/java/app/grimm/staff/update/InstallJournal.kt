/*
 * Keeps one install attempt in private SharedPreferences so that its outcome can still be judged
 * after the process restarts. A staging flag is set before any session exists, and begin later
 * swaps it for the session id, the version code before the install and the version code expected
 * after it. callback records a failure status, and state compares the running version code with
 * the record through InstallRecovery.classify. Every method is synchronized on the object, and
 * writes use commit, so each change is on disk when the call returns.
 */
package app.grimm.staff.update

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

object InstallJournal {
    private fun prefs(c: Context) = c.getSharedPreferences("grimm_update_install", Context.MODE_PRIVATE)

    @Synchronized fun clear(c: Context) { prefs(c).edit().clear().commit() }

    /**
     * Succeeds only when there is neither a session record nor a staging flag, so a second staging
     * run is refused until clear or clearStaging is called.
     */
    @Synchronized fun markStaging(c: Context): Boolean {
        val p = prefs(c)
        return !p.contains("id") && !p.getBoolean("staging", false) &&
            p.edit().putBoolean("staging", true).commit()
    }

    @Synchronized fun hasStaging(c: Context) = prefs(c).getBoolean("staging", false)

    @Synchronized fun clearStaging(c: Context) = prefs(c).edit().remove("staging").commit()

    @Synchronized fun begin(c: Context, id: Int, before: Int, expected: Int): Boolean {
        // Rejects an invalid record such as before=5, expected=5, and any second begin while a
        // record is held; a successful begin also drops the staging flag.
        if (id < 0 || before < 1 || expected <= before || prefs(c).contains("id")) return false
        return prefs(c).edit()
            .putInt("id", id)
            .putInt("before", before)
            .putInt("expected", expected)
            .putBoolean("failed", false)
            .remove("staging")
            .commit()
    }

    /**
     * If the preferences cannot be read, a record is assumed to be present.
     */
    @Synchronized fun hasRecord(c: Context) = try { prefs(c).contains("id") } catch (e: Exception) { true }

    @Synchronized fun currentId(c: Context): Int? = try {
        if (prefs(c).contains("id"))
            prefs(c).getInt("id", -1).takeIf { it >= 0 } else null
    } catch (e: Exception) { null }

    @Synchronized fun matches(c: Context, id: Int) =
        prefs(c).contains("id") && prefs(c).getInt("id", -1) == id

    @Synchronized fun callback(c: Context, id: Int, status: Int) {
        val p = prefs(c)
        if (!p.contains("id") || p.getInt("id", -1) != id) return
        // Only positive statuses set the flag, so success (0) and pending user action (-1) leave
        // it unchanged.
        if (status > 0) p.edit().putBoolean("failed", true).commit()
    }

    @Synchronized fun state(c: Context): String {
        return try {
            val p = prefs(c)
            if (!p.contains("id")) {
                // A staging flag with no record means a session may have been created but never
                // recorded.
                return if (p.getBoolean("staging", false)) "recovery_required" else "idle"
            }
            val sessionId = p.getInt("id", -1)
            val before = p.getInt("before", 0)
            val expected = p.getInt("expected", 0)
            val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) c.packageManager
                .getPackageInfo(c.packageName, 0).longVersionCode
            else @Suppress("DEPRECATION") c.packageManager
                .getPackageInfo(c.packageName, 0).versionCode.toLong()
            val active = c.packageManager.packageInstaller.mySessions.any { it.sessionId == sessionId }
            when (InstallRecovery.classify(before, expected, current.toInt(), active)) {
                InstallRecovery.Result.INSTALLED -> "installed"
                InstallRecovery.Result.PENDING -> "pending"
                InstallRecovery.Result.SUPERSEDED -> "superseded"
                // For example, with before 10, expected 12 and current 10 and no live session,
                // classify gives UNKNOWN, and this reports "failed" only if callback set the flag.
                InstallRecovery.Result.UNKNOWN ->
                    if (p.getBoolean("failed", false) && !active) "failed" else "unknown"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }
}
