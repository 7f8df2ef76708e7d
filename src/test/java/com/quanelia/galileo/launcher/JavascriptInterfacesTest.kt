/*
 * Robolectric tests for the four objects the page reaches through JavaScript interfaces, fetched
 * by their registered names from the WebView of a newly built MainActivity. Bluetooth output goes
 * through the PrinterSocket shadow, which records every written block and publishes the newest
 * socket in a static field. Tests can therefore read what imprime sent and whether any socket was
 * opened at all. pair fakes bonded devices on the default adapter, and sent joins the recorded
 * blocks for a byte comparison.
 */
package com.quanelia.galileo.launcher

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.provider.Settings
import android.webkit.WebView
import android.widget.Toast
import com.quanelia.galileo.launcher.javascriptInterfaces.Bluetooth
import com.quanelia.galileo.launcher.javascriptInterfaces.Impresor
import com.quanelia.galileo.launcher.javascriptInterfaces.PruebaToast
import com.quanelia.galileo.launcher.javascriptInterfaces.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowToast
import java.io.OutputStream

/** The paired printer's RFCOMM socket: keeps each block that is written to it. */
@Implements(BluetoothSocket::class)
class PrinterSocket : ShadowBluetoothSocket() {
    /**
     * Holds one entry per write call, so the block sizes chosen by the printing code stay visible
     * to the tests.
     */
    val blocks = mutableListOf<ByteArray>()

    init {
        // Each new socket overwrites last, so tests see only the newest connection. startApp
        // resets it to null, so null later means no socket was created in that test.
        last = this
    }

    @Implementation
    public override fun getOutputStream(): OutputStream = object : OutputStream() {
        // A single-byte write goes through the ranged write, so it is recorded as a one-byte block
        // too.
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            // Copying the range keeps the recorded block unchanged even if the caller reuses its
            // buffer.
            blocks.add(b.copyOfRange(off, off + len))
        }
    }

    companion object {
        var last: PrinterSocket? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterSocket::class])
class JavascriptInterfacesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var webView: WebView

    @Before
    fun startApp() {
        PrinterSocket.last = null
        // The permission is granted before the activity starts, so the Bluetooth calls in these
        // tests run with it held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById(R.id.webview)
    }

    /**
     * Casts the registered object to the type the caller names. A wrong name or type only fails
     * when the test uses the result.
     */
    private fun <T> pageObject(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return shadowOf(webView).getJavascriptInterface(name) as T
    }

    /**
     * Replaces the adapter's bonded set with one device per address and name pair. The
     * LinkedHashSet keeps the given order, which the expected listar JSON depends on.
     */
    private fun pair(vararg devices: Pair<String, String>) {
        shadowOf(adapter).setBondedDevices(devices.map { (address, name) ->
            ShadowBluetoothDevice.newInstance(address).also {
                shadowOf(it).setName(name)
                // BluetoothClass has no public constructor, so reflection builds one with the
                // IMAGING major class. Every faked device reports that class, the scanner
                // included.
                val deviceClass = BluetoothClass::class.java.getDeclaredConstructor(Int::class.java)
                deviceClass.isAccessible = true
                shadowOf(it).setBluetoothClass(deviceClass.newInstance(BluetoothClass.Device.Major.IMAGING))
            }
        }.toCollection(LinkedHashSet<BluetoothDevice>()))
    }

    /**
     * Joins the blocks in write order. It fails with a null error if no socket was opened.
     */
    private fun sent() = PrinterSocket.last!!.blocks.fold(ByteArray(0)) { all, block -> all + block }

    @Test
    fun showToastShowsALongToast() {
        pageObject<PruebaToast>("GalLauncherPruebaToast").showToast("Hola desde la página")
        assertEquals("Hola desde la página", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun getUUIDReturnsTheAndroidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        assertEquals("a1b2c3d4e5f60718", pageObject<UUID>("GalLauncherUUID").getUUID())
    }

    @Test
    fun listarTurnsBluetoothOnAndListsPairedDevices() {
        val bluetooth = pageObject<Bluetooth>("GalLauncherBluetooth")
        assertFalse(adapter.isEnabled)
        // With nothing paired, listar still returns an object with an empty dispositivos array,
        // and that call is what turns the disabled adapter on.
        assertEquals("{\"dispositivos\":[]}", bluetooth.listar())
        assertTrue(adapter.isEnabled)

        pair("00:11:22:33:44:55" to "Printer1", "66:77:88:99:AA:BB" to "Scanner")
        val printerClass = BluetoothClass.Device.Major.IMAGING
        // Each device appears in bond order with its address, its name and the class number
        // written as a string.
        assertEquals(
            "{\"dispositivos\":[{\"address\":\"00:11:22:33:44:55\",\"name\":\"Printer1\",\"deviceclass\":\"$printerClass\"}," +
                "{\"address\":\"66:77:88:99:AA:BB\",\"name\":\"Scanner\",\"deviceclass\":\"$printerClass\"}]}",
            bluetooth.listar())
    }

    @Test
    fun imprimeTurnsBluetoothOnAndSendsIso88591ToThePrinterNamedAnyCase() {
        assertFalse(adapter.isEnabled)
        pair("66:77:88:99:AA:BB" to "Scanner", "00:11:22:33:44:55" to "Printer1")
        val impresor = pageObject<Impresor>("GalLauncherImpresor")

        // The printer name matches after trimming and ignoring case. An empty charset and
        // "undefined" both give ISO-8859-1 bytes. sent reads only the newest socket, so each call
        // is checked on its own bytes.
        impresor.imprime(" PRINTER1 ", "Año: 2026\n", "")
        assertArrayEquals("Año: 2026\n".toByteArray(Charsets.ISO_8859_1), sent())

        impresor.imprime("printer1", "Año", "undefined")
        assertArrayEquals("Año".toByteArray(Charsets.ISO_8859_1), sent())
    }

    @Test
    fun imprimeSendsTheNamedCharsetIn300ByteBlocks() {
        adapter.enable()
        pair("00:11:22:33:44:55" to "Printer1")
        // 325 copies of "ñ" make 650 bytes in UTF-8, which are split into blocks of 300, 300 and
        // 50.
        val text = "ñ".repeat(325)

        pageObject<Impresor>("GalLauncherImpresor").imprime("Printer1", text, "UTF-8")

        assertEquals(listOf(300, 300, 50), PrinterSocket.last!!.blocks.map { it.size })
        assertArrayEquals(text.toByteArray(Charsets.UTF_8), sent())
    }

    @Test
    fun imprimeToAnUnknownPrinterSendsNothing() {
        adapter.enable()
        pair("00:11:22:33:44:55" to "Printer1")
        pageObject<Impresor>("GalLauncherImpresor").imprime("Otra", "Hola", "")
        // No paired name matches, so no socket is created and last keeps the null set in startApp.
        assertNull(PrinterSocket.last)
    }
}
