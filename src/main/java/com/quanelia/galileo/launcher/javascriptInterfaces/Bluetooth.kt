/*
 * Exposes one call, listar, to WebView JavaScript, returning the string built by listBT on
 * BluetoothUtil.getInstance().
 */
package com.quanelia.galileo.launcher.javascriptInterfaces

import android.content.Context
import android.webkit.JavascriptInterface
import com.quanelia.galileo.launcher.util.impresion.BluetoothUtil

class Bluetooth(internal var mContext: Context) {

    @JavascriptInterface
    fun listar():String{
        return BluetoothUtil.getInstance().listBT()
    }


}
