/*
 * Robolectric tests of how MainActivity starts, seen from outside. The WebView loads the "URL"
 * preference, or "DEFAULT" when it is unset, and gets four JavaScript interfaces. Other tests
 * cover the permission dialog on a first start, the toast shown when every permission is already
 * held, a long press that toggles the action bar, and the page history surviving a recreate.
 * Preferences are written with commit before the activity is built, so the value is in place for
 * the first load.
 */
package com.quanelia.galileo.launcher

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * This order is the one the permission request must carry after the dialog is accepted.
     */
    private val allPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.BLUETOOTH_CONNECT)

    private fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webview)

    @Test
    fun startLoadsTheUrlPreferenceAndRegistersTheInterfaces() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("URL", "https://example.org/").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(webView(activity))
        assertEquals("https://example.org/", shadow.lastLoadedUrl)
        for (name in listOf("GalLauncherPruebaToast", "GalLauncherImpresor", "GalLauncherBluetooth", "GalLauncherUUID"))
            assertNotNull(name, shadow.getJavascriptInterface(name))
        assertNotNull(activity.supportActionBar)
    }

    @Test
    fun firstStartAsksForTheMissingPermissions() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The missing permissions are listed in one message, and nothing is requested until the
        // positive button is pressed.
        assertEquals("La aplicación necesita acceso a: ubicación, cámara, Grabación de audio, Modificar settings de audio, Bluetooth",
            shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Idling lets the request posted by the button run before lastRequestedPermission is read.
        assertEquals(allPermissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun startWithAllPermissionsGrantedShowsTheToast() {
        // With all six permissions granted, no dialog appears and only the toast is shown.
        shadowOf(app).grantPermissions(*allPermissions)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("No new Permission Required. Launching App.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pressingThePageThreeSecondsTogglesTheActionBar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webView(activity)
        val touch = shadowOf(webView).onTouchListener
        val looper = shadowOf(Looper.getMainLooper())
        // A press is a DOWN, a wait of millis on the looper, then an UP. The trailing five-second
        // idle drains any delayed work before the next press starts.
        fun press(millis: Long) {
            touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            looper.idleFor(Duration.ofMillis(millis))
            touch.onTouch(webView, MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0f, 0f, 0))
            looper.idleFor(Duration.ofSeconds(5))
        }
        // 2900 ms changes nothing, 3000 ms hides the bar and 3100 ms shows it again. So the
        // threshold is reached at exactly three seconds, and each long enough press flips the bar.
        press(2900)
        assertTrue(activity.supportActionBar!!.isShowing)
        press(3000)
        assertFalse(activity.supportActionBar!!.isShowing)
        press(3100)
        assertTrue(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun recreateRestoresThePage() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("URL", "https://example.org/").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Two history entries let the test tell a restored history apart from a fresh load of the
        // preference.
        shadowOf(webView(controller.get())).pushEntryToHistory("https://example.org/")
        shadowOf(webView(controller.get())).pushEntryToHistory("https://example.org/second")
        controller.recreate()
        val restored = webView(controller.get())
        // After recreate, the new WebView holds both entries and its last load is the newest entry
        // rather than the preference URL.
        assertEquals(2, restored.copyBackForwardList().size)
        assertEquals("https://example.org/second", shadowOf(restored).lastLoadedUrl)
        // The restored WebView still follows later preference changes and loads the new URL at
        // once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("URL", "https://example.org/nueva").commit()
        assertEquals("https://example.org/nueva", shadowOf(restored).lastLoadedUrl)
    }

    @Test
    fun startWithoutUrlLoadsDefault() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("DEFAULT", shadowOf(webView(activity)).lastLoadedUrl)
    }
}
