/*
 * Gives WebView JavaScript a print call: imprime builds an ImpresionSerieBluetooth from the
 * printer name, text and encoding, runs its imprime and passes back its Boolean result.
 */
package com.quanelia.galileo.launcher.javascriptInterfaces

import android.content.Context
import android.webkit.JavascriptInterface
import com.quanelia.galileo.launcher.util.impresion.ImpresionSerieBluetooth

class Impresor(internal var mContext: Context) {

    @JavascriptInterface
    fun imprime(nombreImpresora:String, textoImpresion:String,  codificacion:String): Boolean {

        // Each call writes the arguments, including the full print text, to standard output.
        println("ENTRA EN IMPRESOR.IMPRIME")
        println("nombreImpresora: $nombreImpresora")
        println("textoImpresion: $textoImpresion")
        println("codificacion: $codificacion")

        val impresionSerieBluetooth = ImpresionSerieBluetooth(nombreImpresora, textoImpresion, codificacion)
        try {
            return impresionSerieBluetooth.imprime()
        } catch (e: Exception) {
            // If imprime throws, closeBT is tried; any error from either is dropped and the
            // JavaScript caller gets false.
            try {
                impresionSerieBluetooth.closeBT()
            } catch (e1: Exception) {

            }
        }
        // Reached only after an exception, since the try returns directly on success.
        return false
    }

}
