package de.braranex.wiatrack.obd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the Bluetooth connection to the OBD-II adapter.
 */
public class BluetoothManager {

    /**
     * Serial Port Profile, the service an ELM327 adapter offers.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Returns a connected RFCOMM socket to the device's serial port service. On failure the socket
     * is closed and the IOException is passed on; the caller retries.
     */
    public static BluetoothSocket connect(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException closeException) {
                // the connect failure is what the caller needs to know
            }
            throw e;
        }
        return socket;
    }
}
