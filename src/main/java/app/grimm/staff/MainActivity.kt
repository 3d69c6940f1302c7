/*
 * Hosts the Capacitor bridge, registering GrimmUpdaterPlugin before super.onCreate so the bridge
 * can load it.
 */
package app.grimm.staff

import android.os.Bundle

import app.grimm.staff.update.GrimmUpdaterPlugin

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(GrimmUpdaterPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
