package com.quanelia.galileo.launcher

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.Toast
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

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
    fun startWithoutUrlLoadsDefault() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("DEFAULT", shadowOf(webView(activity)).lastLoadedUrl)
    }
}
