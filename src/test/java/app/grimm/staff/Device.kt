package app.grimm.staff

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import app.grimm.staff.update.UpdaterRuntime
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.io.File

/**
 * The device's part for the start and the tests: what a device has and Robolectric lacks, the
 * launch of MainActivity, and the page's side of Capacitor's bridge.
 */
object Device {
    val releaseCertificate = File("stubs/update-server/out/release.cer")
    private var callbacks = 0
    private val answers = mutableMapOf<String, String>()

    /** Gives Robolectric what the device has: a system WebView and the release's certificate. */
    fun prepare() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.android.webview"; versionName = "120.0"
        })
        if (releaseCertificate.isFile) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
                SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(releaseCertificate.readBytes()))) }
        }
    }

    /** Launches the app as Android does. */
    fun start(): MainActivity {
        prepare()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Waits until the updater that the plugin started has built its engine (or failed). */
    fun awaitEngine() {
        for (i in 1..1000) if (UpdaterRuntime.engine == null && !UpdaterRuntime.failed) Thread.sleep(10)
    }

    /** Posts `method` or `method {options}` as the page does; returns its callback id. */
    fun send(activity: MainActivity, line: String): String {
        val id = "call-${++callbacks}"
        val bridge = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        bridge.postMessage(JSONObject()
            .put("callbackId", id).put("pluginId", "GrimmUpdater")
            .put("methodName", line.substringBefore(' '))
            .put("options", JSONObject(line.substringAfter(' ', "{}"))).toString())
        return id
    }

    /** Runs the main looper until Capacitor hands the page the answer to [id]; returns that script. */
    fun answer(activity: MainActivity, id: String): String {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            // One task at a time, so that no answer is overwritten before it is seen.
            while (!looper.isIdle) {
                looper.runOneTask()
                val script = shadowOf(activity.bridge.webView).lastEvaluatedJavascript ?: continue
                Regex("\"callbackId\":\"([^\"]+)\"").find(script)?.let { answers[it.groupValues[1]] = script }
            }
            answers.remove(id)?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("No answer to $id")
    }

    /** The answer to [id] if it has come while another call was waited for. */
    fun arrived(id: String) = answers.remove(id)

    fun post(activity: MainActivity, line: String) = answer(activity, send(activity, line))

    /** The answer that Capacitor hands the page, as JSON. */
    fun call(activity: MainActivity, line: String) = parse(post(activity, line))

    /** What a resolved call hands the page. */
    fun data(activity: MainActivity, line: String) = call(activity, line).getJSONObject("data")

    fun parse(script: String) = JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
}
