/*
 * Hosts a WebView that loads the address held in the default shared preference "URL", sends two
 * launcher headers with its loads, and reloads whenever that preference changes. onCreateView
 * wires everything in one pass: a chrome client that decides page permissions and geolocation by
 * host and starts file pickers, a GeoWebViewClient subclass that shows a loading dialog, error
 * snackbars and routes navigation, four JavaScript bridges, and a long-press toggle for the action
 * bar. File-picker callbacks wait in fields until onActivityResult completes them, so each picker
 * started here must end there. The page's history travels through onSaveInstanceState and
 * restoreState, and on API 23 and up the runtime permissions are asked for while the view is
 * created.
 */
package com.quanelia.galileo.launcher

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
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
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager

import com.quanelia.galileo.launcher.javascriptInterfaces.Bluetooth
import com.quanelia.galileo.launcher.javascriptInterfaces.Impresor
import com.quanelia.galileo.launcher.javascriptInterfaces.PruebaToast
import com.quanelia.galileo.launcher.javascriptInterfaces.UUID
import com.quanelia.galileo.launcher.viewModel.WebViewViewModel
import com.google.android.material.snackbar.Snackbar

class WebViewFragment : Fragment() {
    /**
     * Request code for the batch asked for in marshMallow; the request goes through the activity,
     * so the result reaches the activity's callback, not this fragment.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124
    private var viewModel: WebViewViewModel? = null
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly; a local
     * listener could be collected and stop reloading the page.
     */
    private var listener: OnSharedPreferenceChangeListener? = null
    val REQUEST_SELECT_FILE = 100
    private val FILECHOOSER_RESULTCODE = 1
    /**
     * Single-Uri callback from the openFileChooser overloads, answered by the pre-Lollipop branch
     * of onActivityResult.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Multi-Uri callback from onShowFileChooser; while set, a picker is pending and WebView waits
     * for exactly one answer on it.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Starts at -1 and becomes PAGE_STARTED on the first onPageStarted; nothing shown here resets
     * it, so onPageFinished closes the dialog only after some page has started.
     */
    private var webViewPreviousState = -1
    /**
     * Sent with every loadUrl here and copied into intercepted requests, so every load path
     * carries the same two headers.
     */
    private val launcherHeaders = mapOf("X-LIBRA-GAL-LAUNCHER" to "", "HTTP_X_REQUESTED_WITH" to "com.quanelia.galileo.launcher")

    /**
     * Looked up again on each access, so it is null before the view exists and after it is
     * destroyed; callers check before use.
     */
    val webView: WebView?
        get() = view?.findViewById(R.id.webview)

    /**
     * Activity content view, used only as the Snackbar anchor.
     */
    val rootView: View?
        get() = activity?.findViewById(android.R.id.content)

    // The page's bridges, permissions and in-app navigation are only for the host of the "URL" preference
    private fun isConfiguredSite(url: String?): Boolean {
        // No attached activity means no preferences to compare against, so the answer is false.
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity ?: return false)
        // Compares only the host parts, ignoring case, so two addresses with the same host but
        // different paths or schemes match; a null url parses to no host and any missing host
        // gives false.
        return Uri.parse(prefs.getString("URL", "DEFAULT")).host?.equals(Uri.parse(url ?: "").host, true) ?: false
    }

    /**
     * Cancel has no listener, so declining makes no permission request at all.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", null)
            .create()
            .show()
    }

    /**
     * Adds the permission to the list whenever it is not granted, but returns false only when it
     * is missing and no rationale should be shown; a granted permission returns true and adds
     * nothing.
     */
    private fun addPermission(permissionsList: MutableList<String>, permission: String): Boolean {
        if (activity?.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            if (!shouldShowRequestPermissionRationale(permission))
                return false
        }
        return true
    }


    /**
     * Gathers missing permissions into permissionsNeeded and human-readable names into
     * permissionsList; names are only collected for permissions whose addPermission call returned
     * false.
     */
    fun marshMallow() {
        val permissionsList = ArrayList<String>()
        val permissionsNeeded = ArrayList<String>()
        val accessCoarseLocation = "android.permission.ACCESS_COARSE_LOCATION"
        val accessFineLocation = "android.permission.ACCESS_FINE_LOCATION"
        val cam = "android.permission.CAMERA"
        val record = "android.permission.RECORD_AUDIO"

        // Uses the non-short-circuit or, so both location checks run and both permissions can land
        // in the list, while the label is added once.
        if (!addPermission(permissionsNeeded, accessCoarseLocation) or !addPermission(permissionsNeeded, accessFineLocation)) {
            permissionsList.add("ubicación")
        }

        if (!addPermission(permissionsNeeded ,cam)) {
            permissionsList.add("cámara")
        }

        if (!addPermission(permissionsNeeded ,record)) {
            permissionsList.add("Grabación de audio")
        }

        // MODIFY_AUDIO_SETTINGS and BLUETOOTH_CONNECT are only asked for on API 31 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val modifyAudio = "android.permission.MODIFY_AUDIO_SETTINGS"
            val blutConnect = "android.permission.BLUETOOTH_CONNECT"

            if (!addPermission(permissionsNeeded, modifyAudio)) {
                permissionsList.add("Modificar settings de audio")
            }

            if (!addPermission(permissionsNeeded ,blutConnect)) {
                permissionsList.add("Bluetooth")
            }
        }

        // With names to show, the request waits for OK in a dialog; otherwise it is made at once.
        // For example, camera granted and audio missing with no rationale gives needed
        // [RECORD_AUDIO] and the message naming only "Grabación de audio".
        if (permissionsNeeded.size > 0) {
            if (permissionsList.size > 0) {
                var message = "La aplicación necesita acceso a: " + permissionsList[0]
                for (i in 1 until permissionsList.size)
                    message = message + ", " + permissionsList[i]
                showMessageOKCancel(message,
                    DialogInterface.OnClickListener { dialog, which ->
                        activity?.requestPermissions(permissionsNeeded.toTypedArray(),
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
                        )
                    })
                return
            }
            activity?.requestPermissions(permissionsNeeded.toTypedArray(),
                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
            )
            return
        }
        // Reached only when every checked permission is already granted.
        Toast.makeText(activity, "No new Permission Required. Launching App.", Toast.LENGTH_SHORT).show()
        return
    }


    companion object {
        fun newInstance(): WebViewFragment{
            return WebViewFragment()
        }
    }



    /**
     * Routes picker results back to whichever callback field the request code belongs to.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // From Lollipop on only REQUEST_SELECT_FILE is answered and other codes pass silently;
        // below it, any code other than FILECHOOSER_RESULTCODE shows the failure toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null) return
                // parseResult turns a cancelled or empty result into null, which tells the page no
                // file was chosen.
                uploadMessage!!.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        data
                    )
                )
                // Cleared so a later result cannot call an already answered callback and the next
                // picker starts fresh.
                uploadMessage = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return
            // A non-OK result, or no data, answers with null.
            val result: Uri? = if (resultCode != RESULT_OK) null else data?.data
            mUploadMessage!!.onReceiveValue(result)
            mUploadMessage = null
        } else Toast.makeText(
            activity?.getApplicationContext(), "Failed to Upload Image",
            Toast.LENGTH_LONG
        ).show()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.web_view_fragment, container, false)
        val webView = view.findViewById<WebView>(R.id.webview)
        // Chrome client that makes page permission and file-chooser decisions for the WebView.
        webView.setWebChromeClient(object : WebChromeClient() {

            override fun onPermissionRequest(request: PermissionRequest?) {
                // Grants every requested resource to the configured host and refuses all others
                // outright.
                if (isConfiguredSite(request?.origin?.toString()))
                    request?.grant(request.getResources());
                else
                    request?.deny()
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // The last argument false means the decision is not remembered, so the prompt
                // comes back on each request.
                callback?.invoke(origin, isConfiguredSite(origin), false)
            }


            // Legacy overloads store the single-Uri callback and open an image-only picker under
            // FILECHOOSER_RESULTCODE.
            protected fun openFileChooser(
                uploadMsg: ValueCallback<Uri>,
                acceptType: String?
            ) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    FILECHOOSER_RESULTCODE
                )
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Double check that we don't have any existing callbacks
                if (uploadMessage != null) {
                    // A pending callback gets null first, so an earlier request is answered before
                    // being replaced.
                    uploadMessage!!.onReceiveValue(null)
                    uploadMessage = null
                }
                uploadMessage = filePathCallback
                val intent = fileChooserParams.createIntent()
                try {
                    // The result arrives in onActivityResult under REQUEST_SELECT_FILE.
                    startActivityForResult(intent, REQUEST_SELECT_FILE)
                } catch (e: ActivityNotFoundException) {
                    // Dropped because no picker will answer it; returning false tells WebView the
                    // chooser was not shown.
                    uploadMessage = null
                    Toast.makeText(
                        activity!!.getApplicationContext(),
                        "Cannot Open File Chooser", Toast.LENGTH_LONG
                    ).show()
                    return false
                }
                // Returning true promises WebView that uploadMessage will be answered later.
                return true
            }

            override fun openFileChooser(
                uploadMsg: ValueCallback<Uri>?,
                acceptType: String?,
                capture: String?
            ) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    FILECHOOSER_RESULTCODE
                )
            }

            protected fun openFileChooser(uploadMsg: ValueCallback<Uri>?) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    FILECHOOSER_RESULTCODE
                )
            }
        })

        // Permission prompts start as soon as the view is built, before the first page loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            marshMallow()
        }

        // JavaScript, DOM storage and database storage are all switched on for the page and its
        // bridges.
        webView.settings.setGeolocationEnabled(true)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.webViewClient = object : SSLTolerentWebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Puts the launcher headers into the request's header map, then lets the inherited
                // handling continue; a null request throws here.
                request!!.requestHeaders.putAll(launcherHeaders)
                return super.shouldInterceptRequest(view, request)
            }
        }

        // The four bridges share the fragment's context and are reachable from page scripts by
        // these names; navigation to other hosts is sent out of the WebView by
        // shouldOverrideUrlLoading.
        val context = requireContext()
        webView.addJavascriptInterface(PruebaToast(context), "GalLauncherPruebaToast")
        webView.addJavascriptInterface(Impresor(context), "GalLauncherImpresor")
        webView.addJavascriptInterface(Bluetooth(context), "GalLauncherBluetooth")
        webView.addJavascriptInterface(UUID(context), "GalLauncherUUID")

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Add OnPreferenceChangeListener to the shared preferences so when a user changes a preference, this method will be called.
        listener = OnSharedPreferenceChangeListener { sharedPreferences, key ->
            // Reload the WebView when the configured URL changes
            if ("URL" == key) {
                // Falls back to "DEFAULT" when the key was removed, then reloads through
                // changeUrl.
                val url = sharedPreferences.getString(key, "DEFAULT")
                changeUrl(url!!)
            }
        }

        // Registered before the first load, so a change made while loading still reloads.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // A saved bundle restores the page history instead of reloading the preference address.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }
        else {
            // seting values to webview
            val URL = prefs.getString("URL", "DEFAULT")
            // "DEFAULT" is loaded when no address was ever stored.
            webView.loadUrl(URL!!, launcherHeaders)

        }

        webView.setOnTouchListener(object : View.OnTouchListener {
            // A press must last 3000 ms before the toggle runs.
            private val LONG_CLICK_DURATION = 3000L  // Set the duration for a long press (in milliseconds)
            // Created on the UI thread during onCreateView, so the delayed toggle runs on that
            // thread.
            private val handler = Handler()

            override fun onTouch(view: View?, event: MotionEvent?): Boolean {

                // Each ACTION_DOWN schedules one toggle; any ACTION_UP before 3 s removes every
                // pending one.
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    handler.postDelayed({
                        // Detected a long press: toggle the action bar
                        if (activity is AppCompatActivity) {
                            // Hides the action bar if shown, shows it otherwise; redraws the
                            // WebView afterwards.
                            if((activity as AppCompatActivity).getSupportActionBar()?.isShowing()!!){
                                (activity as AppCompatActivity).getSupportActionBar()?.hide()
                            }else{
                                (activity as AppCompatActivity).getSupportActionBar()?.show()
                            }
                        }
                        webView.invalidate();
                    }, LONG_CLICK_DURATION)
                } else if (event?.action == MotionEvent.ACTION_UP) {
                    // User released the touch before the long press duration, cancel the pending action
                    handler.removeCallbacksAndMessages(null)
                }

                return false  // Return false to allow other touch events to be processed
            }
        })

        return view

    }


    /**
     * The view model is fetched once the activity exists and kept in viewModel.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(WebViewViewModel::class.java)
    }

    /**
     * Called by the preference listener; a missing view makes it do nothing.
     */
    fun changeUrl(url: String){
        webView?.loadUrl(url, launcherHeaders)

    }

    /**
     * Writes the WebView's history into the bundle that onCreateView hands to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState);
        webView?.saveState(outState);
    }

    /**
     * Open inner client layered on GeoWebViewClient; every SSL error ends without loading, since
     * both branches cancel.
     */
    open inner class SSLTolerentWebViewClient : GeoWebViewClient() {

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            if(error.toString().equals("piglet")) {
                handler.cancel()
            }
            else {
                // The default handling cancels the load
                super.onReceivedSslError(view, handler, error)
            }
        }
    }


    /**
     * Inner client so it can use the fragment's activity, webView, rootView, launcherHeaders and
     * webViewPreviousState.
     */
    open inner class GeoWebViewClient : WebViewClient() {
        private val PAGE_STARTED = 1
        /**
         * Starts as a plain Dialog that is never shown, so the first onPageStarted replaces it
         * with a progress dialog.
         */
        internal var loadingDialog: Dialog?

        init {
            loadingDialog = if (activity == null) null else Dialog(activity!!)

        }

        /**
         * Always returns true, so WebView never loads on its own; the configured host is reloaded
         * with the launcher headers, other hosts go to an external viewer.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (isConfiguredSite(url))
                view.loadUrl(url, launcherHeaders)
            else try {
                // Other sites open outside, away from the page's bridges
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
            }
            return true
        }


        /**
         * Reuses a dialog that is already showing, so nested or repeated starts keep a single
         * dialog.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            webViewPreviousState = PAGE_STARTED
            if (loadingDialog != null) {
                if (loadingDialog!!.isShowing()) {
                    loadingDialog!!.setCancelable(false)
                    return
                }
            }
            // Built cancelable, then set non-cancelable, so back cannot dismiss it while the page
            // loads.
            loadingDialog = ProgressDialog.show(
                activity,
                "",
                "Loading Please Wait",
                true,
                true
            ) { }
            loadingDialog!!.setCancelable(false)
        }

        /**
         * Without a root view the method returns before calling super, so no snackbar and no
         * default handling.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (rootView == null) return
            // With a network, reports the error and offers a JavaScript reload of the current
            // page; without one, offers wireless settings plus a reload.
            if (isConnected) {
                val snack = Snackbar.make(
                    rootView!!,
                    "onReceivedError : " + error.description,
                    Snackbar.LENGTH_INDEFINITE
                )
                snack.setAction("Reload", object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (webView != null) {
                            webView!!.loadUrl("javascript:window.location.reload( true )")
                        }
                    }
                })
                snack.show()
            } else {
                val snack = Snackbar.make(
                    rootView!!,
                    "No Internet Connection ",
                    Snackbar.LENGTH_INDEFINITE
                )
                snack.setAction("Enable Data", object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (activity != null) {
                            // Request code 0 is not matched in onActivityResult; the reload below
                            // is started right away, before the user returns from settings.
                            activity!!.startActivityForResult(
                                Intent(Settings.ACTION_WIRELESS_SETTINGS),
                                0
                            )
                        }
                        if (webView != null) {
                            webView!!.loadUrl("javascript:window.location.reload( true )")
                        }
                        snack.dismiss()
                    }
                })
                snack.show()
            }
            super.onReceivedError(view, request, error)
        }
        /**
         * Same layout as onReceivedError, but reports the HTTP reason phrase of a failed response.
         */
        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            if (rootView == null) return
            if (isConnected) {
                val snack = Snackbar.make(
                    rootView!!,
                    "HttpError : " + errorResponse.reasonPhrase,
                    Snackbar.LENGTH_INDEFINITE
                )
                snack.setAction("Reload", object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (webView != null) {
                            webView!!.loadUrl("javascript:window.location.reload( true )")
                        }
                    }
                })
                snack.show()
            } else {
                val snack = Snackbar.make(
                    rootView!!,
                    "No Internet Connection ",
                    Snackbar.LENGTH_INDEFINITE
                )
                snack.setAction("Enable Data", object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (activity != null) {
                            activity!!.startActivityForResult(
                                Intent(Settings.ACTION_WIRELESS_SETTINGS),
                                0
                            )
                        }
                        if (webView != null) {
                            webView!!.loadUrl("javascript:window.location.reload( true )")
                        }
                        snack.dismiss()
                    }
                })
                snack.show()
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }
        /**
         * Closes and drops the dialog once a page finishes, so the next start builds a new one.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (PAGE_STARTED == webViewPreviousState) {
                if (loadingDialog != null) {
                    loadingDialog!!.dismiss()
                    loadingDialog = null
                }
            }
        }
        /**
         * True only when the activity's ConnectivityManager reports an active, connected network;
         * no activity or no network gives false.
         */
        val isConnected: Boolean
            get() {
                val connectivityManager =
                    activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val activeNetwork = connectivityManager?.activeNetworkInfo
                return activeNetwork != null && activeNetwork.isConnected
            }
    }

}
