package com.quanelia.galileo.launcher

import android.webkit.WebView
import androidx.preference.PreferenceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app from MainActivity with Robolectric as the host, and prints what a user would see:
 * mvn -B -q test -Dtest=LaunchApp -Durl=https://example.org/
 * Surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun start() {
        System.getProperty("url")?.let {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("URL", it).commit()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        println("WebView loaded: ${webView.lastLoadedUrl}")
        val names = listOf("GalLauncherPruebaToast", "GalLauncherImpresor", "GalLauncherBluetooth", "GalLauncherUUID")
        println("JavaScript interfaces: ${names.filter { webView.getJavascriptInterface(it) != null }.joinToString()}")
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Dialog: ${shadowOf(it).message}") }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }
}
