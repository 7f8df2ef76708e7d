/*
 * Returns the device's Settings.Secure.ANDROID_ID string to WebView JavaScript, read through the
 * content resolver of the application context.
 */
package com.quanelia.galileo.launcher.javascriptInterfaces

import android.content.Context
import android.provider.Settings
import android.webkit.JavascriptInterface

class UUID(internal var mContext: Context) {

    @JavascriptInterface
    fun getUUID():String{
        return Settings.Secure.getString(
            mContext.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }
}
