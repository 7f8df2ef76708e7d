/*
 * Robolectric tests for the WebViewClient and WebChromeClient set on MainActivity's WebView. The
 * clients are called directly through the shadow with hand-built requests, errors, responses,
 * chooser parameters and permission requests. They cover the loading dialog, error snackbars, link
 * handling, request headers, SSL errors, the file chooser and permission prompts, all measured
 * against the site configured in startApp. FileChooserResult replaces the provider's result
 * parsing, so a picked file can travel back to the page's callback.
 */
package com.quanelia.galileo.launcher

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date
import com.google.android.material.R as MaterialR

/** Robolectric has no WebView provider: the page's file chooser result is parsed as the provider parses it. */
@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserResult {
    /**
     * Returns the single Uri from data only when the result code is RESULT_OK. A cancelled result
     * or an intent without data gives null.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileChooserResult::class])
class WebViewClientsTest {

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun startApp() {
        // The configured URL is the site that the link and permission tests expect to be treated
        // as the app's own.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("URL", "https://example.org/").commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webview)
    }

    /**
     * These are read through the shadow on each use, so they return whatever clients the WebView
     * holds at that moment.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    /**
     * A minimal main-frame GET. The headers map is passed in so a test can see what the client
     * adds to it.
     */
    private fun request(headers: MutableMap<String, String> = HashMap()) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://example.org/")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    /**
     * A host-lookup error with a chosen description, so the snackbar text can be checked.
     */
    private fun error(text: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = text
    }

    /**
     * Idles the looper so the snackbar is shown, then returns its message and its action button.
     */
    private fun snackbar(): Pair<String, TextView> {
        shadowOf(Looper.getMainLooper()).idle()
        val text = activity.findViewById<TextView>(MaterialR.id.snackbar_text)
        return text.text.toString() to activity.findViewById(MaterialR.id.snackbar_action)
    }

    @Test
    fun loadingDialogShowsUntilThePageFinishes() {
        // The progress dialog opens on onPageStarted, and onPageFinished for the same page must
        // dismiss it.
        client.onPageStarted(webView, "https://example.org/", null)
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(dialog.isShowing)
        assertEquals("Loading Please Wait", shadowOf(dialog).message)
        client.onPageFinished(webView, "https://example.org/")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun errorsShowASnackbarWithReload() {
        // With a network present, the error description follows a fixed prefix, and the action
        // reloads the page through a JavaScript URL.
        client.onReceivedError(webView, request(), error("net::ERR_NAME_NOT_RESOLVED"))
        var (text, action) = snackbar()
        assertEquals("onReceivedError : net::ERR_NAME_NOT_RESOLVED", text)
        assertEquals("Reload", action.text.toString())
        action.performClick()
        assertEquals("javascript:window.location.reload( true )", shadowOf(webView).lastLoadedUrl)

        // HTTP errors reuse the snackbar and show the response's reason phrase.
        client.onReceivedHttpError(webView, request(), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        text = snackbar().first
        assertEquals("HttpError : Not Found", text)
    }

    @Test
    fun offlineErrorOffersToEnableData() {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the same kind of error is reported as offline, and the action
        // opens wireless settings for a result.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        client.onReceivedError(webView, request(), error("net::ERR_INTERNET_DISCONNECTED"))
        val (text, action) = snackbar()
        assertEquals("No Internet Connection ", text)
        assertEquals("Enable Data", action.text.toString())
        action.performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun linksOpenInTheSameWebView() {
        // Links are always consumed. A link on the configured site loads in this WebView with the
        // launcher headers. Another host goes out as an ACTION_VIEW intent, and the WebView stays
        // on its last page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/enlace"))
        assertEquals("https://example.org/enlace", shadowOf(webView).lastLoadedUrl)
        assertEquals(launcherHeaders, shadowOf(webView).lastAdditionalHttpHeaders)

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://otro.example.com/"))
        assertEquals("https://example.org/enlace", shadowOf(webView).lastLoadedUrl)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://otro.example.com/"), browser.action to browser.data)
    }

    /**
     * The headers every launcher load must carry: an empty marker header and the app's package
     * name.
     */
    private val launcherHeaders = mapOf("X-LIBRA-GAL-LAUNCHER" to "", "HTTP_X_REQUESTED_WITH" to "com.quanelia.galileo.launcher")

    @Test
    fun requestsCarryTheLauncherHeaders() {
        val headers = HashMap<String, String>()
        // The request's own map gains both headers, and the WebView's last load is still the
        // configured page with the same headers.
        client.shouldInterceptRequest(webView, request(headers))
        assertEquals("", headers["X-LIBRA-GAL-LAUNCHER"])
        assertEquals("com.quanelia.galileo.launcher", headers["HTTP_X_REQUESTED_WITH"])
        assertEquals("https://example.org/", shadowOf(webView).lastLoadedUrl)
        assertEquals(launcherHeaders, shadowOf(webView).lastAdditionalHttpHeaders)
    }

    @Test
    fun sslErrorsCancelTheLoad() {
        var answer = ""
        val handler = object : SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        val certificate = SslCertificate("example.org", "Test CA", Date(0), Date(0))
        // An expired certificate is answered with cancel and never with proceed.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_EXPIRED, certificate, "https://example.org/"))
        assertEquals("cancel", answer)
    }

    /**
     * Chooser parameters whose createIntent returns the given intent, so the started activity can
     * be matched against it.
     */
    private fun chooser(intent: Intent) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = intent
    }

    @Test
    fun fileChooserResultReachesThePage() {
        var picked: Array<Uri>? = null
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        // A true return means the chooser was started for a result. The callback waits until that
        // result comes back.
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { picked = it }, chooser(intent)))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(intent, started.intent)

        val photo = Uri.parse("content://media/external/images/1")
        // The RESULT_OK result with a data Uri goes through FileChooserResult and reaches the page
        // as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), picked)
    }

    @Test
    fun fileChooserWithoutAnAppShowsAToast() {
        // With checkActivities on, no app resolves the intent, so the chooser cannot start. The
        // client then returns false and shows a toast.
        shadowOf(activity.application).checkActivities(true)
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        assertFalse(chrome.onShowFileChooser(webView, ValueCallback { }, chooser(intent)))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pagePermissionsAreGrantedToTheConfiguredSiteOnly() {
        val resources = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Returns the resources that were granted, or an empty array when the request is denied.
        fun ask(origin: String): Array<String>? {
            var granted: Array<String>? = null
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = resources
                override fun grant(resources: Array<String>) { granted = resources }
                override fun deny() { granted = emptyArray() }
            })
            return granted
        }
        // The configured origin gets every resource it asked for, and any other origin is denied.
        assertArrayEquals(resources, ask("https://example.org/"))
        assertArrayEquals(emptyArray<String>(), ask("https://otro.example.com/"))

        var allowed: Triple<String?, Boolean, Boolean>? = null
        // Geolocation follows the same origin rule. retain is false in both cases, so neither
        // answer is remembered.
        chrome.onGeolocationPermissionsShowPrompt("https://example.org/") { origin, allow, retain -> allowed = Triple(origin, allow, retain) }
        assertEquals(Triple("https://example.org/", true, false), allowed)
        chrome.onGeolocationPermissionsShowPrompt("https://otro.example.com/") { origin, allow, retain -> allowed = Triple(origin, allow, retain) }
        assertEquals(Triple("https://otro.example.com/", false, false), allowed)
    }
}
