/*
 * Exposes app self-update to the web layer as a Capacitor plugin: reading the installed version,
 * querying update state, checking, downloading, and installing a verified APK through a
 * PackageInstaller session. Every bridge method first passes through valid. Long-running methods
 * go through work, which lets only one run at a time by using UpdaterRuntime.busy and runs it on
 * UpdaterRuntime.executor. The reported phase comes from the persisted InstallJournal state when
 * that state is not idle, and from the engine snapshot otherwise. requestInstall stages the APK
 * with InstallerStage and hands it to InstallCommitter. The system consent intent held by
 * InstallConsent is shown by presentConsent only while the activity is resumed.
 */
package app.grimm.staff.update

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@CapacitorPlugin(name = "GrimmUpdater")
class GrimmUpdaterPlugin : Plugin() {
    /**
     * The runtime starts here, but its engine can still be null afterwards, so work rejects calls
     * with NOT_READY until the engine exists.
     */
    override fun load() { super.load(); UpdaterRuntime.start(context) }

    /**
     * Returns true when BridgeArgs accepts the call data. Otherwise it rejects the call with
     * INVALID_ARGUMENT and returns false, so a caller only needs to return.
     */
    private fun valid(call: PluginCall) = BridgeArgs.valid(call.data) || run {
        call.reject("Недопустимые параметры", "INVALID_ARGUMENT"); false
    }

    private fun installedCode(): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode is read on API 28 and later; older releases widen the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    @PluginMethod
    fun getInstalledInfo(call: PluginCall) {
        if (!valid(call)) return
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            call.resolve(JSObject()
                .put("versionCode", installedCode())
                .put("versionName", info.versionName ?: ""))
        } catch (_: Exception) {
            call.reject("Не удалось определить версию", "INSTALLED_INFO_FAILED")
        }
    }

    /**
     * Runs only when the journal holds a session id. On the UI thread it checks that the activity
     * is resumed and the journal still matches that id. take removes the stored intent, so each
     * offer launches at most once. If startActivity throws, the intent is offered back to
     * InstallConsent for a later retry.
     */
    private fun presentConsent() {
        val id = InstallJournal.currentId(context) ?: return
        activity.runOnUiThread {
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@runOnUiThread
            if (!InstallJournal.matches(context, id)) return@runOnUiThread
            val intent = InstallConsent.take(id) ?: return@runOnUiThread
            try {
                activity.startActivity(intent)
            } catch (_: Exception) {
                InstallConsent.offer(context, id, intent)
            }
        }
    }

    private fun state(): JSObject {
        val engine = UpdaterRuntime.engine
        val persisted = InstallJournal.state(context)
        val snapshot = engine?.snapshot()
        // A non-idle journal state wins over the engine. For example, journal "pending" with a
        // READY snapshot reports "pending". Without an engine, the phase is "error" if the runtime
        // failed and "restoring" otherwise.
        val phase = if (persisted != "idle") persisted else snapshot?.phase?.name?.lowercase()
            ?: if (UpdaterRuntime.failed) "error" else "restoring"
        // As a side effect, every state query made while the journal is pending retries showing
        // the consent screen.
        if (persisted == "pending") presentConsent()
        val output = JSObject().put("phase", phase)
        if (snapshot != null) {
            output.put("downloaded", snapshot.downloaded)
            snapshot.candidate?.let {
                output.put("update", JSObject()
                    .put("versionCode", it.versionCode)
                    .put("versionName", it.versionName)
                    .put("size", it.apkSizeBytes)
                    .put("releaseNotes", it.releaseNotes))
            }
            snapshot.error?.let { output.put("error", it) }
        }
        return output
    }

    @PluginMethod
    fun getUpdateState(call: PluginCall) {
        if (valid(call)) call.resolve(state())
    }

    /**
     * Exceptions and null results both reject with UPDATE_FAILED. The busy flag is cleared in
     * finally, before the call settles.
     */
    private fun work(call: PluginCall, block: (UpdateEngine) -> JSObject?) {
        if (!valid(call)) return
        val engine = UpdaterRuntime.engine
        if (engine == null) {
            call.reject("Обновления ещё готовятся", "NOT_READY"); return
        }
        // This makes checkForUpdate, downloadUpdate, requestInstall and cancelInstall mutually
        // exclusive; cancelDownload skips work so it can run while a download holds the flag.
        if (!UpdaterRuntime.busy.compareAndSet(false, true)) {
            call.reject("Другая операция уже выполняется", "BUSY"); return
        }
        UpdaterRuntime.executor.execute {
            val result = try { block(engine) } catch (_: Exception) { null } finally {
                UpdaterRuntime.busy.set(false)
            }
            if (result == null) call.reject("Не удалось выполнить операцию обновления", "UPDATE_FAILED")
            else call.resolve(result)
        }
    }

    @PluginMethod
    fun checkForUpdate(call: PluginCall) = work(call) { engine ->
        if (InstallJournal.state(context) in setOf("installed", "failed", "superseded") &&
            context.packageManager.packageInstaller.mySessions.isEmpty()) {
            InstallJournal.clear(context); InstallConsent.clear(); engine.installFailed()
        }
        engine.check(); state()
    }

    @PluginMethod
    fun downloadUpdate(call: PluginCall) = work(call) { engine -> engine.download(); state() }

    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        if (!valid(call)) return
        UpdaterRuntime.engine?.cancelDownload(); call.resolve(state())
    }

    /**
     * Called from the executor thread. It posts the settings launch to the UI thread and waits up
     * to 10 seconds on the latch. An exception from startActivity is rethrown here, and work turns
     * it into UPDATE_FAILED.
     */
    private fun openInstallSettings() {
        val ready = CountDownLatch(1); var error: Exception? = null
        activity.runOnUiThread {
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", context.packageName, null)))
            } catch (exception: Exception) { error = exception } finally { ready.countDown() }
        }
        if (!ready.await(10, TimeUnit.SECONDS)) throw IllegalStateException("Settings unavailable")
        error?.let { throw it }
    }

    @PluginMethod
    fun requestInstall(call: PluginCall) = work(call) { engine ->
        val persisted = InstallJournal.state(context)
        // An install already waiting for consent is shown again rather than staged a second time.
        if (persisted == "pending") { presentConsent(); return@work state() }
        if (persisted == "unknown") throw IllegalStateException("Previous install unresolved")
        if (persisted == "installed" || persisted == "superseded") return@work state()
        if (persisted == "failed" &&
            context.packageManager.packageInstaller.mySessions.isEmpty()) {
            InstallJournal.clear(context); InstallConsent.clear(); engine.installFailed()
        }
        val snapshot = engine.snapshot()
        if (snapshot.phase != UpdateMachine.Phase.READY || snapshot.candidate == null) {
            throw IllegalStateException("No verified update")
        }
        if (!context.packageManager.canRequestPackageInstalls()) {
            // After the settings screen opens, the phase is overridden to permission_required; the
            // client has to call requestInstall again once the permission is granted.
            openInstallSettings(); return@work state().put("phase", "permission_required")
        }
        if (!engine.beginInstall()) throw IllegalStateException("Update busy")
        var id: Int? = null
        try {
            val apk = engine.verifiedFile() ?: throw IllegalStateException("APK no longer verified")
            // The installed code is captured before staging; commit refuses if the installed
            // version has changed by then.
            val before = installedCode().toInt()
            id = InstallerStage.stage(context, apk, snapshot.candidate) { false }
            if (!InstallCommitter.commit(context, id, before, snapshot.candidate.versionCode)) {
                throw IllegalStateException("Unable to commit")
            }
            state()
        } catch (error: Exception) {
            // On any failure, the staged session is abandoned, recovery is reconciled and the
            // engine is marked failed. Rethrowing then makes work reject with UPDATE_FAILED.
            id?.let { stagedId -> runCatching { context.packageManager.packageInstaller.abandonSession(stagedId) } }
            StagingRecovery.reconcile(context); engine.installFailed(); throw error
        }
    }

    @PluginMethod
    fun cancelInstall(call: PluginCall) = work(call) { engine ->
        val installer = context.packageManager.packageInstaller
        val id = InstallJournal.currentId(context)
        // The installed and recovery_required states are left untouched; only the current state is
        // reported.
        val terminal = InstallJournal.state(context) in setOf("installed", "recovery_required")
        if (!terminal) {
            // The session is abandoned only if it is still among this app's own sessions.
            id?.takeIf { staged -> installer.mySessions.any { it.sessionId == staged } }
                ?.let { installer.abandonSession(it) }
            InstallConsent.clear()
            // The journal is cleared only when there was no id or the session no longer exists
            // after abandoning; if the session is still listed, the journal is kept.
            if (id?.let { staged -> installer.mySessions.any { it.sessionId == staged } } != true) {
                InstallJournal.clear(context); engine.installFailed()
            }
        }
        state()
    }
}
