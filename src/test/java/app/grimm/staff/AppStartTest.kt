/*
 * Launches MainActivity and checks that the page's bridge answers at once: getInstalledInfo
 * reports versionCode 1 and versionName 1.0, the same method with an unexpected option comes back
 * as an INVALID_ARGUMENT error, and the generated resource ids resolve to their committed names.
 */
package app.grimm.staff

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startedAppAnswersThePage() {
        val activity = Device.start()
        val installed = Device.data(activity, "getInstalledInfo")
        assertEquals(1, installed.getInt("versionCode"))
        assertEquals("1.0", installed.getString("versionName"))

        val rejected = Device.call(activity, """getInstalledInfo {"x":1}""")
        assertEquals("INVALID_ARGUMENT", rejected.getJSONObject("error").getString("code"))

        val state = Device.data(activity, "getUpdateState")
        // Either phase is allowed because the updater may still be building its engine when the
        // page first asks, and while it builds the state reads restoring.
        assertTrue(state.getString("phase") in setOf("restoring", "idle"))
    }

    @Test
    fun committedIdsResolve() {
        val resources = RuntimeEnvironment.getApplication().resources
        assertEquals("app.grimm.staff", resources.getString(R.string.package_name))
        assertEquals("AppTheme.NoActionBarLaunch", resources.getResourceEntryName(R.style.AppTheme_NoActionBarLaunch))
        assertEquals("config", resources.getResourceEntryName(R.xml.config))
    }
}
