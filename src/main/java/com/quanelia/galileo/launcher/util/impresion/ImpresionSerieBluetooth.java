/*
 * Prints a text or command string on a paired Bluetooth printer, chosen by its name, over an
 * RFCOMM serial link. Each instance holds one print job: the constructor stores the printer name,
 * the payload and the charset. imprime then runs findBT, openBT, sendData and closeBT in that
 * order, and these steps share the adapter, device, socket and streams through instance fields.
 * openBT also starts a background thread that reads newline-terminated replies from the printer
 * until stopWorker is set. A step that fails stores a status code in respuesta, where the caller
 * can read it.
 */
package com.quanelia.galileo.launcher.util.impresion;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class ImpresionSerieBluetooth extends Service {

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Set by closeBT, or by the reader thread on an I/O error, and polled by the reader loop. It
     * is volatile so that the reader thread sees a change made on another thread.
     */
    volatile boolean stopWorker;

    String DEVICE_NOT_FOUND = "DEVICE_NOT_FOUND";
    String FAILED_TO_OPEN = "FAILED_TO_OPEN";
    String BLUETOTH_NOT_INSTALED = "BLUETOTH_NOT_INSTALED";
    String FAILED_TO_TURN_ON_BLUETOOTH = "FAILED_TO_TURN_ON_BLUETOOTH";
    String FAILED_TO_READ_DATA = "FAILED_TO_READ_DATA";
    String FAILED_TO_SEND_DATA = "FAILED_TO_SEND_DATA";

    String impresora;
    String textoImpresion;
    String respuesta;

    String codificacionImpresora;

    //Cabeza del constructor de la clase y se inicializa
    public ImpresionSerieBluetooth(String p_impresora, String p_comandos, String p_codificacion) {

        impresora = p_impresora;
        textoImpresion = p_comandos;
        // Stays "OK" unless a failing step replaces it with one of the status codes above.
        respuesta = "OK";
        codificacionImpresora = p_codificacion;
    }

    /**
     * Runs find, open, send and close in that order. Returns false when the printer cannot be
     * found or opened or the data cannot be sent, and respuesta then gives the reason.
     */
    public boolean imprime() {

        boolean estado = false;

        try {

            //Cabeza del método para buscar la impresora
            if (!findBT()) {
                return false;
            }

            if (!openBT()) {
                return false;
            }

            boolean enviado = sendData();

            // Reached only after a successful open, and it runs even when sending failed, so the
            // connection is closed either way. Its return value does not affect the result of
            // imprime.
            closeBT();

            estado = enviado;

        } catch (IOException ex) {

            // Reached only when closing the socket after a failed open throws. In that case
            // respuesta already holds FAILED_TO_OPEN.
            estado = false;

        }

        return estado;

    }

    public void msbox(String i_title, String i_message) {
        // Builds a cancelable dialog with a single OK button, which only dismisses it, and uses
        // this Service as the context.
        final AlertDialog.Builder alerta = new AlertDialog.Builder(this);
        alerta.setTitle(i_title);
        alerta.setMessage(i_message);
        alerta.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                });
        alerta.setCancelable(true);
        alerta.create().show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //Metodo para buscar la impresora por su nombre
    boolean findBT() {
        try {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on hardware that has no Bluetooth.
            if (mBluetoothAdapter == null) {
                // El terminal no dispone de bluetooth
                respuesta = BLUETOTH_NOT_INSTALED;
                return false;
            }

            try {
                if (!mBluetoothAdapter.isEnabled()) {
                    // This Service is never started, so it has no context to send an enable request:
                    // the adapter is turned on directly and given up to 5 seconds
                    mBluetoothAdapter.enable();
                    // Checks every 100 ms, at most 50 times. If the adapter is still off
                    // afterwards, no failure is reported here and the bonded devices are queried
                    // anyway.
                    for (int timeout = 5000; !mBluetoothAdapter.isEnabled() && timeout > 0; timeout -= 100) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {

                respuesta = this.FAILED_TO_TURN_ON_BLUETOOTH;
                return false;

            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                    .getBondedDevices();

            if (pairedDevices.size() > 0) {

                for (BluetoothDevice device : pairedDevices) {
                    // Compara el nombre del dispositivo con el de la
                    // impresora que se esta buscando
                    if (impresora.trim().equalsIgnoreCase(device.getName())) {

                        mmDevice = device;

                        respuesta = "OK";

                    }

                }
                // mmDevice starts out null in a new instance, so it is null here only when no
                // paired device's name matched.
                if (mmDevice == null) {
                    respuesta = this.DEVICE_NOT_FOUND;
                }
                return mmDevice != null;
            } else {

                respuesta = this.DEVICE_NOT_FOUND;
                return false;

            }

        } catch (NullPointerException e) {

            respuesta = this.DEVICE_NOT_FOUND;
            e.printStackTrace();
            return false;

        } catch (Exception e) {

            respuesta = this.DEVICE_NOT_FOUND;
            e.getMessage();
            e.printStackTrace();
            Log.e("BTPRINT",e.getMessage());
            return false;

        }
    }

    //Abre la conexión con el dispositivo
    boolean openBT() throws IOException {
        try {

            // Socket RFCOMM en el canal 1 creado por reflexion
            mmSocket = (BluetoothSocket) mmDevice.getClass()
                    .getMethod("createRfcommSocket", new Class[] {int.class}).invoke(mmDevice,1);

            // connect blocks until the link is up or throws. A throw lands in the generic catch
            // below, which closes the socket that was created.
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            // Its return value is not checked, so openBT reports success as soon as the socket is
            // connected and both streams are obtained.
            beginListenForData();

            return true;
        } catch (NullPointerException e) {

            respuesta = this.FAILED_TO_OPEN;
            e.printStackTrace();
            return false;

        } catch (Exception e) {

            respuesta = this.FAILED_TO_OPEN;
            e.printStackTrace();
            if (mmSocket != null) {
                mmSocket.close();
            }

            return false;
        }
    }

    //Inicializa un proceso para recibir el flujo de datos
    //HANDLER PARA MANEJO DE HILOS
    boolean beginListenForData() {
        try {

            // A Handler built with no arguments needs a Looper on the calling thread, so one is
            // prepared when this thread has none.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            final Handler handler = new Handler();
            final byte delimiter = 10; // This is the ASCII code for a newline
            // character

            stopWorker = false;
            // Reset on each start, so a new connection begins with an empty line buffer.
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {

                public void run() {

                    while (!Thread.currentThread().isInterrupted()
                            && !stopWorker) {

                        try {

                            // Checking available() first keeps the loop from blocking in read, so
                            // stopWorker and interruption are rechecked between polls.
                            int bytesAvailable = mmInputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // A newline ends a reply: the bytes gathered so far are
                                    // decoded as US-ASCII and the newline itself is dropped. For
                                    // example, receiving 'O', 'K', '\n' leaves readBufferPosition
                                    // at 2 and posts "OK".
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];

                                        System.arraycopy(readBuffer, 0,
                                                encodedBytes, 0,
                                                encodedBytes.length);

                                        final String data = new String(
                                                encodedBytes, "US-ASCII");

                                        readBufferPosition = 0;

                                        // The print is posted to the handler, so it runs on the
                                        // thread whose Looper the handler was created with, not on
                                        // this reader thread.
                                        handler.post(new Runnable() {

                                            public void run() {

                                                System.out.println(data);

                                            }

                                        });

                                    } else {

                                        // Bytes before a newline collect in the 1024-byte
                                        // readBuffer until the line ends.
                                        readBuffer[readBufferPosition++] = b;

                                    }
                                }

                            }

                        } catch (IOException ex) {

                            // A read failure, such as after closeBT closes the input stream, ends
                            // the reader loop.
                            stopWorker = true;

                        }

                    }
                }

            });

            workerThread.start();

            return true;

        } catch(NullPointerException e) {

            e.printStackTrace();
            return false;

        } catch (Exception e) {

            e.printStackTrace();
            return false;

        }

    }

    //ENVIO DE DATOS A LA IMPRESORA
    boolean sendData() throws IOException {
        try {

            byte[] bytesImpresion;

            //CHARSET PARA IMPRESORA
            // Seccion de idioma

            if(codificacionImpresora.equals("") || codificacionImpresora.equals(null) || codificacionImpresora.equals("undefined")) {

                // Without a configured charset the text is encoded as ISO-8859-1, one byte per
                // character. The StandardCharsets constant is used from API 19 (KITKAT) on, and
                // older versions look the charset up by name.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

                    bytesImpresion = textoImpresion.getBytes(StandardCharsets.ISO_8859_1);

                } else {

                    bytesImpresion = textoImpresion.getBytes("ISO-8859-1");

                }

            } else {

                // An unknown charset name throws UnsupportedEncodingException, which is caught
                // below and reported as FAILED_TO_SEND_DATA.
                bytesImpresion = textoImpresion.getBytes(codificacionImpresora);

            }

            int longitud = bytesImpresion.length;

            int iteraciones = 0;
            int j = 0;

            // Envia los datos en bloques de 300 bytes
            while(j < longitud) {

                iteraciones++;
                // Writes the block that starts at 300*(iteraciones-1), and the last block is
                // shortened to what remains. For 650 bytes the writes are (0, 300), (300, 300) and
                // (600, 300-(900-650)=50). After the third write j is 900, which ends the loop.
                mmOutputStream.write(bytesImpresion, (300 * (iteraciones -1)), bytesImpresion.length < (300 * (iteraciones)) ? (300 - ((300 * (iteraciones)) - bytesImpresion.length)) : 300);
                mmOutputStream.flush();

                j += 300;

                // Pauses one second after every block, so 650 bytes take about three seconds. An
                // empty payload writes nothing and still returns true.
                Thread.sleep(1000);

            }

            return true;

        } catch (NullPointerException e) {

            e.printStackTrace();
            respuesta = this.FAILED_TO_SEND_DATA;
            return false;

        } catch (Exception e) {

            respuesta = this.FAILED_TO_SEND_DATA;
            e.printStackTrace();

            return false;
        }
    }

    //CIERRE DE CONEXION A BLUETOOTH
    public boolean closeBT() throws IOException {
        try {

            // Set before the streams are closed, so the reader loop stops at its next check.
            // Closing the input stream also ends the loop through the IOException path.
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();

            if(mmSocket.isConnected()) {

                mmSocket.close();

            }

            return true;

        } catch(NullPointerException e) {

            e.printStackTrace();

            return false;

        } catch(Exception e) {

            e.printStackTrace();

            return false;

        }

    }

    /**
     * Decides whether an ARGB pixel should print as dark. Only fully opaque pixels (alpha 0xff)
     * qualify, and then only when the weighted luminance 0.299R + 0.587G + 0.114B is below 127.
     * For example, 0xFF808080 gives 128 and returns false, while 0xFF000000 gives 0 and returns
     * true.
     */
    private boolean shouldPrintColor(int colorInt){
        int threshold = 127;
        int a, r, g, b, luminance;
        a = (colorInt >> 24) & 0xff;
        if(a != 0xff){
            return false;
        }
        r = (colorInt >> 16) & 0xff;
        g = (colorInt >> 8) & 0xff;
        b = colorInt & 0xff;
        luminance = (int)(0.299 * r + 0.587 * g + 0.114 * b);
        return luminance < threshold;
    }

}
