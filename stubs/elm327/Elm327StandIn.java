// Stand-in for the ELM327 OBD-II adapter, a device that cannot be had here. It answers like an ELM327
// over the streams of Robolectric's Bluetooth socket shadow: OK to AT commands, a mode 01 reply
// computed from a small car state for the PIDs that car reports, NO DATA for anything else, each
// reply ended by the '>' prompt.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Elm327StandIn extends Thread {

    // The car: engine running at 1726 rpm, 63 km/h. It does not report engine fuel rate (PID 5E),
    // as many cars do not.
    private static final int RPM = 1726;
    private static final int SPEED_KMH = 63;
    private static final int COOLANT_C = 90;
    private static final int INTAKE_AIR_C = 25;
    private static final int AMBIENT_AIR_C = 18;
    private static final int BAROMETRIC_KPA = 101;
    private static final int MANIFOLD_KPA = 35;
    private static final int FUEL_PRESSURE_KPA = 300;
    private static final int RUNTIME_S = 754;
    private static final int DISTANCE_SINCE_CODES_CLEARED_KM = 1250;
    private static final int TIMING_ADVANCE_DEG = 12;
    private static final int LOAD_PERCENT = 40;
    private static final int THROTTLE_PERCENT = 20;
    private static final int FUEL_LEVEL_PERCENT = 60;
    private static final int FUEL_TYPE_GASOLINE = 1;

    private final InputStream mFromApp;
    private final OutputStream mToApp;

    /** Answers on the socket the app connected; the thread ends when the app closes its output. */
    public Elm327StandIn(BluetoothSocket socket) {
        super("Elm327StandIn");
        setDaemon(true);
        mFromApp = shadowOf(socket).getOutputStreamSink();
        mToApp = shadowOf(socket).getInputStreamFeeder();
    }

    @Override
    public void run() {
        try {
            StringBuilder command = new StringBuilder();
            int c;
            while ((c = mFromApp.read()) != -1) {
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                String reply = answer(command.toString()) + "\r\r>";
                command.setLength(0);
                mToApp.write(reply.getBytes(StandardCharsets.US_ASCII));
                mToApp.flush();
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private static String answer(String command) {
        String c = command.replace(" ", "").toUpperCase(Locale.ROOT);
        if (c.startsWith("AT")) {
            return "OK";
        }
        int[] data = c.matches("01[0-9A-F]{2}") ? mode01(Integer.parseInt(c.substring(2), 16)) : null;
        if (data == null) {
            return "NO DATA";
        }
        StringBuilder reply = new StringBuilder("41 " + c.substring(2));
        for (int b : data) {
            reply.append(String.format(" %02X", b));
        }
        return reply.toString();
    }

    /** The data bytes of a mode 01 reply in SAE J1979 scaling, or null for a PID the car lacks. */
    private static int[] mode01(int pid) {
        switch (pid) {
            case 0x04: return new int[] { LOAD_PERCENT * 255 / 100 };
            case 0x05: return new int[] { COOLANT_C + 40 };
            case 0x0A: return new int[] { FUEL_PRESSURE_KPA / 3 };
            case 0x0B: return new int[] { MANIFOLD_KPA };
            case 0x0C: return new int[] { RPM * 4 >> 8, RPM * 4 & 0xFF };
            case 0x0D: return new int[] { SPEED_KMH };
            case 0x0E: return new int[] { (TIMING_ADVANCE_DEG + 64) * 2 };
            case 0x0F: return new int[] { INTAKE_AIR_C + 40 };
            case 0x11: return new int[] { THROTTLE_PERCENT * 255 / 100 };
            case 0x1F: return new int[] { RUNTIME_S >> 8, RUNTIME_S & 0xFF };
            case 0x2F: return new int[] { FUEL_LEVEL_PERCENT * 255 / 100 };
            case 0x31: return new int[] { DISTANCE_SINCE_CODES_CLEARED_KM >> 8, DISTANCE_SINCE_CODES_CLEARED_KM & 0xFF };
            case 0x33: return new int[] { BAROMETRIC_KPA };
            case 0x46: return new int[] { AMBIENT_AIR_C + 40 };
            case 0x51: return new int[] { FUEL_TYPE_GASOLINE };
            default: return null;
        }
    }
}
