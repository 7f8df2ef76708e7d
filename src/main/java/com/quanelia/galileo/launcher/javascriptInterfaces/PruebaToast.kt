/*
 * Lets WebView JavaScript show any given string as a long-duration Android toast, using the
 * context passed at construction.
 */
package com.quanelia.galileo.launcher.javascriptInterfaces

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast

class PruebaToast(internal var mContext: Context){

    @JavascriptInterface
    public fun showToast(toast: String) {
        Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show()
    }
}
