/*
 * Drives the front red and green LEDs from Cordova actions, and also offers an HTTP GET and a
 * diagnostics dump. execute hands every action to the Cordova thread pool, where dispatch maps it
 * to applyLocked, httpGet, diag or exitApp. applyLocked serialises colour changes on applyLock,
 * and apply turns a colour name into two booleans that are tried on each transport in a
 * model-dependent order. The transports are sysfs brightness nodes, resolved once and cached, or a
 * framed packet written to a lazily opened serial port that stays open until a write fails or
 * onDestroy runs. Failure texts from each transport are joined and returned to the JS error
 * callback.
 */
package nl.bravetix.prodvx;

import android.os.Build;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LED control for the front red / green LEDs.
 *
 * Actions:
 *   setColor(red|green|orange|off)  - red + green LEDs via sysfs or serial
 *   off | red | green | orange     - aliases of setColor
 *   switchoff                       - LEDs off, then exit the app
 *   httpGet(url, timeoutMs)         - HTTP GET; failures arrive through the
 *                                     Cordova error callback
 *   diag                            - diagnostics: /sys/class/leds contents,
 *                                     serial port state, preferred transport
 */
public class Led extends CordovaPlugin {

    private static final String LOG_TAG = "Led";

    /**
     * Legacy node paths, used as they are when both exist; otherwise resolveSysfs scans LEDS_DIR.
     */
    public static final String LED_RED = "/sys/class/leds/led-front-red/brightness";
    public static final String LED_GREEN = "/sys/class/leds/led-front-green/brightness";

    /**
     * Brightness strings written to sysfs; readsBack parses them back as integers to compare with
     * what the node reports.
     */
    private static final String ON = "255";
    private static final String OFF = "0";

    private static final String LEDS_DIR = "/sys/class/leds";
    private static final String SERIAL_PORT_PATH = "/dev/ttyS1";
    private static final int SERIAL_BAUD_RATE = 115200;

    private static final int DEFAULT_TIMEOUT_MS = 4000;

    /**
     * Framing and per-LED bytes for buildLedPacket; a frame is 2 header bytes, NUM_LEDS groups of
     * 4 bytes, then 1 footer byte.
     */
    private static final byte HEADER_1 = 0x55;
    private static final byte HEADER_2 = (byte) 0xAA;
    private static final byte FOOTER = (byte) 0x88;
    private static final byte LUMINANCE = (byte) 0xF4;
    private static final byte COLOR_ON = 0x70;
    private static final byte COLOR_OFF = 0;
    private static final int NUM_LEDS = 52;

    /**
     * Cache filled by resolveSysfs; once sysfsResolved is true the scan never reruns, so a
     * resolution that found nothing stays that way for the plugin's lifetime.
     */
    private String sysfsRed = null;
    private String sysfsGreen = null;
    private boolean sysfsResolved = false;

    /**
     * Opened lazily by applySerial and cleared by closeSerial after a write failure or in
     * onDestroy; serialError keeps the last open failure so diag can report it.
     */
    private SerialPort serialPort = null;
    private FileOutputStream serialOut = null;
    private String serialError = null;

    private enum Transport {SYSFS, SERIAL}

    /**
     * Serialises apply calls, and diag's sysfs resolution, across Cordova pool threads, since they
     * share the cached fields above.
     */
    private final Object applyLock = new Object();

    public Led() {
        Log.d(LOG_TAG, "Led plugin constructor");
    }

    @Override
    public void pluginInitialize() {
        Log.d(LOG_TAG, "Led plugin initializing");
        // Off at startup, on the cordova thread pool rather than the main thread.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                applyLocked("off");
            }
        });
    }

    /**
     * Returns true for every action, so Cordova never treats one as unknown; unknown names are
     * rejected by dispatch through the error callback instead. Any Throwable from dispatch, JSON
     * errors included, reaches the error callback in its string form.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        Log.d(LOG_TAG, "execute: " + action);
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    dispatch(action, args, callbackContext);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Error executing LED action: " + action, t);
                    callbackContext.error(String.valueOf(t));
                }
            }
        });
        return true;
    }

    /**
     * Routes an action to its handler; each branch finishes by calling the callback and then
     * returns.
     */
    private void dispatch(String action, JSONArray args, CallbackContext callbackContext) {
        if ("setColor".equals(action)) {
            // A missing first argument becomes the empty string, which apply rejects as an unknown
            // colour.
            String err = applyLocked(args.optString(0, ""));
            if (err == null) {
                callbackContext.success();
            } else {
                callbackContext.error(err);
            }
            return;
        }

        if ("red".equals(action) || "green".equals(action)
                || "orange".equals(action) || "off".equals(action)) {
            String err = applyLocked(action);
            if (err == null) {
                callbackContext.success();
            } else {
                callbackContext.error(err);
            }
            return;
        }

        // Turns the LEDs off before exiting, ignores any LED failure, and reports success
        // regardless.
        if ("switchoff".equals(action)) {
            applyLocked("off");
            exitApp();
            callbackContext.success();
            return;
        }

        if ("httpGet".equals(action)) {
            // A missing or non-numeric timeout falls back to DEFAULT_TIMEOUT_MS through optInt.
            httpGet(args.optString(0, ""), args.optInt(1, DEFAULT_TIMEOUT_MS), callbackContext);
            return;
        }

        if ("diag".equals(action)) {
            callbackContext.success(diag());
            return;
        }

        callbackContext.error("unknown Led action: " + action);
    }

    /**
     * Every colour change goes through here, so only one thread at a time touches the sysfs cache
     * and the serial port.
     */
    private String applyLocked(String colour) {
        synchronized (applyLock) {
            return apply(colour);
        }
    }

    /**
     * @return null on success, otherwise what each transport said.
     */
    private String apply(String colour) {
        // Orange means both LEDs on. Any other string, including case variants such as "Red" and
        // the empty string, is rejected before any transport is touched.
        boolean red;
        boolean green;
        if ("red".equals(colour)) {
            red = true;
            green = false;
        } else if ("green".equals(colour)) {
            red = false;
            green = true;
        } else if ("orange".equals(colour)) {
            red = true;
            green = true;
        } else if ("off".equals(colour)) {
            red = false;
            green = false;
        } else {
            Log.w(LOG_TAG, "unknown colour: '" + colour + "'");
            return "unknown colour: '" + colour + "'";
        }

        // Transports are tried in order and the first success returns at once; each failure is
        // collected as "TRANSPORT: reason", joined by "; ". For example, on serial-first hardware
        // with neither port nor nodes the result is "SERIAL: /dev/ttyS1 does not exist; SYSFS: no
        // red/green brightness node under /sys/class/leds".
        StringBuilder reasons = new StringBuilder();
        for (Transport transport : preferredTransports()) {
            String reason = (transport == Transport.SERIAL) ? applySerial(red, green) : applySysfs(red, green);
            if (reason == null) {
                Log.d(LOG_TAG, "set " + colour + " via " + transport);
                return null;
            }
            if (reasons.length() > 0) {
                reasons.append("; ");
            }
            reasons.append(transport).append(": ").append(reason);
        }
        Log.w(LOG_TAG, "could not set " + colour + " — " + reasons);
        return reasons.toString();
    }

    /**
     * Both transports are always listed; only their order depends on prefersSerial.
     */
    private List<Transport> preferredTransports() {
        List<Transport> transports = new ArrayList<>(2);
        if (prefersSerial()) {
            transports.add(Transport.SERIAL);
            transports.add(Transport.SYSFS);
        } else {
            transports.add(Transport.SYSFS);
            transports.add(Transport.SERIAL);
        }
        return transports;
    }

    /**
     * APPC-10X / 10SLB models and RK3288 devices try the serial port on
     * /dev/ttyS1 first; other hardware tries sysfs first, with serial as
     * fallback.
     */
    private boolean prefersSerial() {
        // String.valueOf turns a null Build field into "null" instead of throwing, and
        // upper-casing makes the substring matches case-insensitive.
        String model = String.valueOf(Build.MODEL).toUpperCase();
        String device = String.valueOf(Build.DEVICE).toUpperCase();
        return model.contains("APPC-10X") || model.contains("10SLB") || device.contains("RK3288");
    }

    /**
     * Green is written even when red fails, so one colour can change while the other does not. A
     * single failure returns that reason; two are joined with " / ".
     */
    private String applySysfs(boolean red, boolean green) {
        if (!resolveSysfs()) {
            return "no red/green brightness node under " + LEDS_DIR;
        }
        String redReason = writeBrightness(sysfsRed, red ? ON : OFF);
        String greenReason = writeBrightness(sysfsGreen, green ? ON : OFF);
        if (redReason == null && greenReason == null) {
            return null;
        }
        if (redReason != null && greenReason != null) {
            return redReason + " / " + greenReason;
        }
        return (redReason != null) ? redReason : greenReason;
    }

    /**
     * Resolve the brightness nodes to drive. Prefers the legacy
     * led-front-red / led-front-green nodes, then any entry in the directory
     * whose name contains red / green. Names containing "front" are preferred
     * over others.
     */
    private boolean resolveSysfs() {
        // After the first call the cached outcome is reused without touching the filesystem.
        if (sysfsResolved) {
            return sysfsRed != null && sysfsGreen != null;
        }
        // Marked resolved before scanning, so a scan that finds nothing is not repeated.
        sysfsResolved = true;

        if (new File(LED_RED).exists() && new File(LED_GREEN).exists()) {
            sysfsRed = LED_RED;
            sysfsGreen = LED_GREEN;
            Log.d(LOG_TAG, "sysfs: using legacy led-front-* nodes");
            return true;
        }

        // listFiles returns null when the directory is missing or cannot be listed.
        File[] entries = new File(LEDS_DIR).listFiles();
        if (entries == null) {
            Log.d(LOG_TAG, "sysfs: " + LEDS_DIR + " missing or not listable");
            return false;
        }
        for (File entry : entries) {
            String name = entry.getName().toLowerCase();
            File brightness = new File(entry, "brightness");
            if (!brightness.exists()) {
                continue;
            }
            // A name containing both red and green counts as red only. An existing pick is
            // replaced only by a name containing front, so status-red and led-front-red end on the
            // front node in either listing order; among several front matches the last one listed
            // wins.
            if (name.contains("red") && (sysfsRed == null || name.contains("front"))) {
                sysfsRed = brightness.getAbsolutePath();
            } else if (name.contains("green") && (sysfsGreen == null || name.contains("front"))) {
                sysfsGreen = brightness.getAbsolutePath();
            }
        }
        Log.d(LOG_TAG, "sysfs: resolved red=" + sysfsRed + " green=" + sysfsGreen);
        return sysfsRed != null && sysfsGreen != null;
    }

    /**
     * Write a brightness value. A verifying read-back decides whether a
     * write took, and a root shell is the fallback.
     *
     * @return null on success, otherwise a description of the failure.
     */
    private String writeBrightness(String path, String value) {
        // Success needs both a write that did not throw and a matching read-back; if either fails,
        // the value goes through a root shell instead.
        String directFailure = writeDirect(path, value);
        if (directFailure == null && readsBack(path, value)) {
            return null;
        }
        // After the su echo the read-back must still match; a zero exit status alone does not
        // count as success.
        if (runRootCommand("echo " + value + " > " + path)) {
            if (readsBack(path, value)) {
                return null;
            }
            return path + " did not take value " + value;
        }
        // The message tells a direct write that threw apart from one that succeeded but did not
        // read back.
        return "cannot write " + path + (directFailure != null ? " (" + directFailure + ", and su failed)" : " (write ignored, and su failed)");
    }

    /**
     * @return null if the write did not throw, otherwise the failure.
     */
    private String writeDirect(String path, String value) {
        FileOutputStream stream = null;
        try {
            // Passing false truncates rather than appends; the value is written without a trailing
            // newline.
            stream = new FileOutputStream(path, false);
            stream.write(value.getBytes());
            stream.flush();
            return null;
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        } finally {
            close(stream);
        }
    }

    /**
     * A non-numeric requested value, or a node that cannot be read (catBrightness gives -1),
     * counts as taken; only a readable number that differs from the request fails. For example,
     * writing "255" and reading back "0" gives false.
     */
    private boolean readsBack(String path, String value) {
        int requested;
        try {
            requested = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return true;
        }
        int current = catBrightness(path);
        return current < 0 || current == requested;
    }

    /**
     * Feeds the command and an exit to su's stdin; success means su exited with status 0. Any
     * exception, such as su not being installed, gives false.
     */
    private static boolean runRootCommand(String command) {
        Process process = null;
        DataOutputStream out = null;
        try {
            process = Runtime.getRuntime().exec("su");
            out = new DataOutputStream(process.getOutputStream());
            out.writeBytes(command + "\n");
            out.writeBytes("exit\n");
            out.flush();
            return process.waitFor() == 0;
        } catch (Exception e) {
            Log.d(LOG_TAG, "su unavailable: " + e.getMessage());
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (process != null) {
                    close(process.getInputStream());
                    close(process.getErrorStream());
                    // exitValue throws IllegalThreadStateException while the process still runs,
                    // which the catch below turns into destroy.
                    process.exitValue();
                }
            } catch (IllegalThreadStateException still) {
                process.destroy();
            } catch (Exception e) {
                Log.d(LOG_TAG, "su cleanup: " + e.getMessage());
            }
        }
    }

    /**
     * Parses the trimmed first line as an int; a missing file, an empty file or non-numeric text
     * yields -1.
     */
    public int catBrightness(String path) {
        BufferedReader reader = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            reader = new BufferedReader(new InputStreamReader(stream));
            String line = reader.readLine();
            if (line != null) {
                return Integer.parseInt(line.trim());
            }
        } catch (Exception e) {
            // unreadable or non-numeric node: reported as -1
        } finally {
            close(reader);
            close(stream);
        }
        return -1;
    }

    /**
     * @return null on success, otherwise why serial could not be used.
     */
    private String applySerial(boolean red, boolean green) {
        // Opens the port on first use, or again after closeSerial has cleared it.
        if (serialOut == null) {
            String openFailure = openSerial();
            if (openFailure != null) {
                return openFailure;
            }
        }
        // Blue is always off here. The same packet is written twice, 28 ms apart; any write
        // failure closes the port so the next call reopens it.
        byte[] packet = buildLedPacket(red, green, false);
        try {
            serialOut.write(packet);
            serialOut.flush();
            Thread.sleep(28);
            serialOut.write(packet);
            serialOut.flush();
            return null;
        } catch (Exception e) {
            closeSerial();
            return "serial write failed: " + e.getMessage();
        }
    }

    /**
     * @return null on success, otherwise why the port could not be opened.
     */
    private String openSerial() {
        // A missing device node is reported without calling SerialPort; the message also stays in
        // serialError for diag.
        File device = new File(SERIAL_PORT_PATH);
        if (!device.exists()) {
            serialError = SERIAL_PORT_PATH + " does not exist";
            return serialError;
        }
        try {
            serialPort = new SerialPort(device, SERIAL_BAUD_RATE, 0);
            serialOut = serialPort.getOutputStream();
            serialError = null;
            Log.d(LOG_TAG, "serial port opened");
            return null;
        } catch (Throwable e) {
            serialPort = null;
            serialOut = null;
            serialError = "cannot open " + SERIAL_PORT_PATH + ": " + e;
            Log.d(LOG_TAG, serialError);
            return serialError;
        }
    }

    /**
     * Close failures are only logged; both fields are cleared either way, so applySerial treats
     * the port as closed.
     */
    private void closeSerial() {
        try {
            if (serialPort != null) {
                serialPort.close();
            }
        } catch (Throwable t) {
            Log.d(LOG_TAG, "serial close: " + t);
        }
        serialPort = null;
        serialOut = null;
    }

    /**
     * Build the serial packet: header 0x55 0xAA, then per LED luminance/blue/
     * red/green (luminance fixed at 0xF4), then footer 0x88.
     */
    private byte[] buildLedPacket(boolean red, boolean green, boolean blue) {
        // With NUM_LEDS = 52 the frame is 211 bytes: header at offsets 0-1, four bytes per LED at
        // 2-209, footer at 210.
        byte[] frame = new byte[2 + NUM_LEDS * 4 + 1];
        frame[0] = HEADER_1;
        frame[1] = HEADER_2;
        byte b = blue ? COLOR_ON : COLOR_OFF;
        byte r = red ? COLOR_ON : COLOR_OFF;
        byte g = green ? COLOR_ON : COLOR_OFF;
        int offset = 2;
        for (int i = 0; i < NUM_LEDS; i++) {
            frame[offset++] = LUMINANCE;
            frame[offset++] = b;
            frame[offset++] = r;
            frame[offset++] = g;
        }
        frame[offset] = FOOTER;
        return frame;
    }

    /**
     * Plain HTTP GET through HttpURLConnection. The result is {status, body};
     * failures go to the error callback.
     */
    private void httpGet(String url, int timeoutMs, CallbackContext callbackContext) {
        // An empty url, including a missing argument, is rejected before any connection is made.
        if (url.length() == 0) {
            callbackContext.error("httpGet needs a url");
            return;
        }
        if (timeoutMs <= 0) {
            timeoutMs = DEFAULT_TIMEOUT_MS;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");

            // Statuses 200-399 are read from the input stream, all others from the error stream; a
            // 404 or 500 still arrives through success with its status, and only exceptions such
            // as timeouts reach the error callback.
            int status = connection.getResponseCode();
            InputStream stream = (status >= 200 && status < 400)
                    ? connection.getInputStream() : connection.getErrorStream();
            JSONObject result = new JSONObject();
            result.put("status", status);
            result.put("body", readAll(stream));
            callbackContext.success(result);
        } catch (Exception e) {
            Log.d(LOG_TAG, "httpGet " + url + ": " + e);
            // Uses the exception message when present, else the exception's string form, so the
            // error text is not null.
            callbackContext.error(e.getMessage() != null ? e.getMessage() : String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A null stream, which getErrorStream can return, gives an empty body. Bytes are decoded as
     * UTF-8, a read error also yields "", and the stream is closed in every case.
     */
    private String readAll(InputStream stream) {
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[4096];
            int length;
            while ((length = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, length);
            }
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            Log.d(LOG_TAG, "readAll: " + e);
            return "";
        } finally {
            close(stream);
        }
    }

    /**
     * Diagnostics: the leds class directory, the resolved brightness nodes,
     * the serial port, and the transport chosen for the model.
     */
    private JSONObject diag() {
        // An exception stops filling the object, but whatever was already put is still returned
        // and sent through success.
        JSONObject result = new JSONObject();
        try {
            File ledsDir = new File(LEDS_DIR);
            File[] entries = ledsDir.listFiles();
            result.put("dir", LEDS_DIR);
            result.put("exists", ledsDir.exists());
            result.put("listable", entries != null);

            JSONArray leds = new JSONArray();
            if (entries != null) {
                for (File entry : entries) {
                    JSONObject led = new JSONObject();
                    led.put("name", entry.getName());
                    JSONArray attrs = new JSONArray();
                    String[] names = entry.list();
                    if (names != null) {
                        for (String attr : names) {
                            attrs.put(attr);
                        }
                    }
                    led.put("attrs", attrs);
                    leds.put(led);
                }
            }
            result.put("frontLeds", leds);
            result.put("frontLedCount", leds.length());

            // May perform the first resolution, and apply then reuses its cached result. Holds the
            // apply lock, as a setColor may be resolving or applying on another pool thread.
            synchronized (applyLock) {
                resolveSysfs();
                result.put("sysfsRed", sysfsRed == null ? JSONObject.NULL : sysfsRed);
                result.put("sysfsGreen", sysfsGreen == null ? JSONObject.NULL : sysfsGreen);
            }

            result.put("serialPort", SERIAL_PORT_PATH);
            result.put("serialPortExists", new File(SERIAL_PORT_PATH).exists());
            // Reports the current state without opening the port; serialOpen is true only after
            // applySerial has opened it and no write has failed since.
            result.put("serialOpen", serialOut != null);
            result.put("serialError", serialError == null ? JSONObject.NULL : serialError);

            // The first element of preferredTransports: SERIAL on serial-first hardware, otherwise
            // SYSFS.
            result.put("preferredTransport", preferredTransports().get(0).toString());
            result.put("model", String.valueOf(Build.MODEL));
            result.put("device", String.valueOf(Build.DEVICE));
            result.put("sdkInt", Build.VERSION.SDK_INT);
        } catch (Exception e) {
            Log.e(LOG_TAG, "diag failed", e);
        }
        return result;
    }

    /**
     * Calls a static no-argument exitApp on the host app's main activity by reflection; if the
     * class or method is absent or throws, it finishes the Cordova activity instead.
     */
    private void exitApp() {
        try {
            Class<?> mainActivity = Class.forName("nl.bravetix.meetingroomapp.MainActivity");
            mainActivity.getMethod("exitApp").invoke(null);
        } catch (Throwable t) {
            Log.d(LOG_TAG, "MainActivity.exitApp unavailable, finishing activity: " + t);
            if (cordova != null && cordova.getActivity() != null) {
                cordova.getActivity().finish();
            }
        }
    }

    /**
     * Null-tolerant close that only logs failures, shared by the stream and process cleanup above.
     */
    private static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            Log.d(LOG_TAG, "close: " + e.getMessage());
        }
    }

    /**
     * Releases the serial port so the device is not left open after the plugin is destroyed.
     */
    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy - cleaning up");
        closeSerial();
        super.onDestroy();
    }
}
