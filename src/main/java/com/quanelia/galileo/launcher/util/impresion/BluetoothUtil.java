/*
 * Builds a JSON text listing the phone's paired Bluetooth devices, and turns the adapter on first
 * when it is off. getInstance hands out one shared instance, and listBT does all the work in one
 * call. It enables the adapter, polls until the adapter reports enabled, then appends one object
 * per bonded device. A failure on the way is not raised: the result keeps an empty array instead.
 */
package com.quanelia.galileo.launcher.util.impresion;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.Set;

public class BluetoothUtil extends Service{

    /**
     * Created by getInstance on its first call and returned unchanged on every later call.
     */
    private static BluetoothUtil util;
    private static final String DEVICE_NOT_FOUND = "DEVICE_NOT_FOUND";
    private static final String FAILED_TO_OPEN = "FAILED_TO_OPEN";
    private static final String BLUETOTH_NOT_INSTALED = "BLUETOTH_NOT_INSTALED";
    private static final String FAILED_TO_TURN_ON_BLUETOOTH= "FAILED_TO_TURN_ON_BLUETOOTH";
    private static final String FAILED_TO_READ_DATA= "FAILED_TO_READ_DATA";
    private static final String FAILED_TO_SEND_DATA= "FAILED_TO_SEND_DATA";


    private BluetoothUtil(){

    }

    public static BluetoothUtil getInstance() {
        if (util == null) {
            util = new BluetoothUtil();
        }
        return util;
    }

    /**
     * Returns text of the form {"dispositivos":[...]}. The closing bracket and brace are appended
     * after the try block, so even when a step fails the caller still gets well-formed JSON with
     * an empty array.
     */
    public String listBT() {
        StringBuffer jsonBuffer = new StringBuffer("");
        jsonBuffer.append("{");
        jsonBuffer.append("\"dispositivos\":[");
        boolean error = false;
        try {
            int timeout = 5000;
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            try {
                // On hardware without Bluetooth the default adapter is null, so this call throws
                // and sets error. The poll loop below then throws again, which lands in the outer
                // catch.
                if (!mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.enable();
            } catch (Exception e) {
                error = true;
                 e.getMessage();
            }

            // Espera a que el adaptador se active, como maximo unos 5 segundos
            while (!mBluetoothAdapter.isEnabled() && timeout > 0) {
                // Polls every 100 ms, so 5000 / 100 allows at most 50 checks before the timeout
                // counter reaches zero.
                Thread.sleep(100);
                timeout -= 100;
            }

            if (timeout <= 0) {
                error = true;
            }

            // Devices are listed only when the adapter was turned on in time.
            if (!error) {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    // Holds an empty string before the first entry and a comma after it, so the
                    // entries come out comma-separated with no trailing comma.
                    String separator = "";
                    for (BluetoothDevice device : pairedDevices) {
                        jsonBuffer.append(separator);
                        jsonBuffer.append("{\"address\":");
                        jsonBuffer.append("\"");
                        jsonBuffer.append(device.getAddress());
                        jsonBuffer.append("\"");
                        jsonBuffer.append(",\"name\":");
                        // quote adds the surrounding quotes and escapes characters in the name.
                        // The address and class are written between literal quote characters
                        // instead.
                        jsonBuffer.append(JSONObject.quote(device.getName()));
                        jsonBuffer.append(",\"deviceclass\":");
                        jsonBuffer.append("\"");
                        // The integer device class is written as a JSON string, not as a number.
                        jsonBuffer.append(device.getBluetoothClass().getDeviceClass());
                        jsonBuffer.append("\"");
                        jsonBuffer.append("}");
                        separator = ",";
                    }
                }

            }
        } catch (NullPointerException e) {
            error = true;
            e.getMessage();
            e.printStackTrace();
        } catch (Exception e) {
            error = true;
            e.getMessage();
            e.printStackTrace();
        }
        jsonBuffer.append("]");
        jsonBuffer.append("}");
          return jsonBuffer.toString();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
