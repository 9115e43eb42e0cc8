/*
 * Tests the Led plugin through CordovaHost against a laid-out file tree. Each LED is a directory
 * under /sys/class/leds holding a brightness file, and /dev/ttyS1 is a plain file whose bytes show
 * what was sent over the serial port. Before each test the front red and green nodes are recreated
 * at 0 and the serial file is emptied. The host starts on the first led call and is stopped after
 * each test. ShadowBuild's model and device decide which transport the plugin tries first. The
 * tests cover colour actions, switchoff, httpGet, diag, the choice between sysfs and serial, and
 * the combined error text when transports fail.
 */
package nl.bravetix.prodvx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import nl.bravetix.meetingroomapp.MainActivity;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Runs under stubs/panel: each test lays out /sys/class/leds and /dev/ttyS1 as it needs. */
@RunWith(RobolectricTestRunner.class)
public class LedTest {

    private static final String LEDS = "/sys/class/leds/";
    private static final String SERIAL = "/dev/ttyS1";

    /**
     * Stays null until the first led call or an explicit start. Tests that stop the host
     * themselves set it back to null, so stopHost does not stop it twice and the next led call
     * starts a fresh host.
     */
    private CordovaHost host;

    @Before
    public void layOutPanel() throws Exception {
        // Fails with a message instead of writing under /sys when the .panel marker directory is
        // missing.
        assertTrue("run the tests under stubs/panel", new File("/sys/class/.panel").isDirectory());
        // Removes every node left behind, such as status-red from an earlier test, before
        // recreating the two front nodes.
        removeNodes(new File(LEDS).list());
        node("led-front-red", "0");
        node("led-front-green", "0");
        // Emptied so the serial assertions compare only the bytes this test caused.
        Files.write(Paths.get(SERIAL), new byte[0]);
    }

    @After
    public void stopHost() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    private static void node(String name, String value) throws Exception {
        new File(LEDS + name).mkdirs();
        Files.write(Paths.get(LEDS + name + "/brightness"), value.getBytes());
    }

    private static String brightness(String name) throws Exception {
        // trim strips surrounding whitespace, so "255\n" and "255" read the same.
        return new String(Files.readAllBytes(Paths.get(LEDS + name + "/brightness"))).trim();
    }

    /**
     * Starting lazily lets a test set ShadowBuild's model before the host starts.
     */
    private PluginResult led(String action, String args) throws Exception {
        if (host == null) {
            host = new CordovaHost().start();
        }
        return host.exec("Led", action, args);
    }

    private static void assertResult(Status status, String message, PluginResult result) {
        assertEquals(message, result.getStrMessage());
        assertEquals(status.ordinal(), result.getStatus());
    }

    /** The serial frame for one colour: header, 52 LEDs of luminance, blue, red, green, footer. */
    private static byte[] frame(boolean red, boolean green) {
        // 211 bytes in all. Bytes 0 and 1 are the header and byte 210 is the footer. In between
        // come 52 groups of 4 bytes starting at index 2, each holding luminance 0xF4, blue left at
        // 0, red, then green. The last group starts at i = 206 and ends at 209.
        byte[] frame = new byte[211];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        for (int i = 2; i < 210; i += 4) {
            frame[i] = (byte) 0xF4;
            frame[i + 2] = red ? (byte) 0x70 : 0;
            frame[i + 3] = green ? (byte) 0x70 : 0;
        }
        frame[210] = (byte) 0x88;
        return frame;
    }

    private static byte[] sentTwice(byte[]... frames) {
        // Each frame is written twice, in order. For example, two frames give 4 * 211 = 844 bytes:
        // copies 0 and 1 come from frames[0], copies 2 and 3 from frames[1].
        byte[] sent = new byte[frames.length * 2 * 211];
        for (int i = 0; i < frames.length * 2; i++) {
            System.arraycopy(frames[i / 2], 0, sent, i * 211, 211);
        }
        return sent;
    }

    @Test
    public void startUpSwitchesBothLedsOff() throws Exception {
        // Both nodes start at 255, so switching them off at startup is visible.
        node("led-front-red", "255");
        node("led-front-green", "255");
        host = new CordovaHost().start();
        // The switch-off can land after start returns. The loop waits up to 5000 ms for green to
        // leave 255, then checks both nodes.
        for (int waited = 0; brightness("led-front-green").equals("255") && waited < 5000; waited += 10) {
            Thread.sleep(10);
        }
        assertEquals("0", brightness("led-front-red"));
        assertEquals("0", brightness("led-front-green"));
    }

    @Test
    public void setColorDrivesBothLedsAndRejectsUnknownOrMissingColours() throws Exception {
        // Orange drives both the red and the green node to 255.
        assertResult(Status.OK, "OK", led("setColor", "[\"orange\"]"));
        assertEquals("255", brightness("led-front-red"));
        assertEquals("255", brightness("led-front-green"));
        assertResult(Status.ERROR, "unknown colour: 'blue'", led("setColor", "[\"blue\"]"));
        // An empty argument array is reported as the empty colour ''.
        assertResult(Status.ERROR, "unknown colour: ''", led("setColor", "[]"));
    }

    @Test
    public void colourActionsSetThatColour() throws Exception {
        assertResult(Status.OK, "OK", led("green", "[]"));
        assertEquals("0", brightness("led-front-red"));
        assertEquals("255", brightness("led-front-green"));
    }

    @Test
    public void switchoffTurnsLedsOffAndExitsTheApp() throws Exception {
        led("red", "[]");
        // exitCalls is static and keeps counting across tests, so the test compares it with the
        // value read just before the call.
        int exits = MainActivity.exitCalls;
        assertResult(Status.OK, "OK", led("switchoff", "[]"));
        assertEquals(exits + 1, MainActivity.exitCalls);
        assertEquals("0", brightness("led-front-red"));
    }

    @Test
    public void httpGetAnswersAnyStatusAndReportsFailures() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "gone".getBytes();
            // A 404 with a body checks that a non-2xx reply still comes back as status and body in
            // the JSON answer.
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/room";
        try {
            JSONObject answer = new JSONObject(led("httpGet", "[\"" + url + "\", 2000]").getMessage());
            assertEquals(404, answer.getInt("status"));
            assertEquals("gone", answer.getString("body"));
        } finally {
            server.stop(0);
        }
        // The server has been stopped by now, so the same url gets a refused connection, and the
        // error text is expected to contain "refused".
        PluginResult refused = led("httpGet", "[\"" + url + "\"]");
        assertEquals(Status.ERROR.ordinal(), refused.getStatus());
        assertTrue(refused.getStrMessage(), refused.getStrMessage().contains("refused"));
        assertResult(Status.ERROR, "httpGet needs a url", led("httpGet", "[\"\"]"));
    }

    @Test
    public void diagReportsLedsSerialPortAndTransport() throws Exception {
        JSONObject diag = new JSONObject(led("diag", "[]").getMessage());
        // The two nodes counted are the ones layOutPanel creates.
        assertEquals(2, diag.getInt("frontLedCount"));
        assertEquals(Led.LED_RED, diag.getString("sysfsRed"));
        assertEquals(Led.LED_GREEN, diag.getString("sysfsGreen"));
        assertTrue(diag.getBoolean("serialPortExists"));
        assertEquals("SYSFS", diag.getString("preferredTransport"));
        assertEquals(35, diag.getInt("sdkInt"));
    }

    @Test
    public void unknownActionIsAnError() throws Exception {
        assertResult(Status.ERROR, "unknown Led action: blink", led("blink", "[]"));
    }

    @Test
    public void onDestroyReleasesTheSerialPort() throws Exception {
        // The model is set before the first led call, so the host starts with serial preferred.
        // The port then stays open after the call until the host is stopped.
        ShadowBuild.setModel("APPC-10X");
        led("red", "[]");
        assertEquals(1, openSerialPorts());
        host.stop();
        host = null;
        assertEquals(0, openSerialPorts());
    }

    private static long openSerialPorts() throws Exception {
        // Counts this process's descriptors whose /proc/self/fd link points at the serial path.
        // This relies on Linux procfs.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(SERIAL);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    // Transports

    @Test
    public void sysfsFindsNodesByNameAndPrefersFront() throws Exception {
        // With the front nodes gone, nodes are found by name. status-red and panel_front_red both
        // match red, and the one with front in its name must win. lan-green is the only green
        // node.
        removeNodes("led-front-red", "led-front-green");
        node("status-red", "0");
        node("panel_front_red", "0");
        node("lan-green", "0");
        assertResult(Status.OK, "OK", led("orange", "[]"));
        assertEquals("255", brightness("panel_front_red"));
        assertEquals("0", brightness("status-red"));
        assertEquals("255", brightness("lan-green"));
    }

    @Test
    public void panelModelsTrySerialFirstAndSendEachFrameTwice() throws Exception {
        // With this model serial goes first. The expected bytes are the all-off frame, then the
        // red frame, each twice. Red's sysfs node stays 0, so sysfs is not used when serial
        // succeeds.
        ShadowBuild.setModel("APPC-10X");
        assertResult(Status.OK, "OK", led("red", "[]"));
        assertArrayEquals(sentTwice(frame(false, false), frame(true, false)), Files.readAllBytes(Paths.get(SERIAL)));
        assertEquals("0", brightness("led-front-red"));
        // Each pair is a model and a device. The host is restarted after ShadowBuild is updated,
        // so the new values are in effect when it starts.
        for (String[] panel : new String[][] {{"P10SLB", "box"}, {"other", "rk3288_box"}}) {
            host.stop();
            host = null;
            ShadowBuild.setModel(panel[0]);
            ShadowBuild.setDevice(panel[1]);
            assertEquals("SERIAL", new JSONObject(led("diag", "[]").getMessage()).getString("preferredTransport"));
        }
    }

    @Test
    public void serialIsTheFallbackWhenSysfsHasNoNodes() throws Exception {
        // With no sysfs nodes the plugin writes to serial: the off frame, then the green frame,
        // each twice.
        removeNodes("led-front-red", "led-front-green");
        assertResult(Status.OK, "OK", led("green", "[]"));
        assertArrayEquals(sentTwice(frame(false, false), frame(false, true)), Files.readAllBytes(Paths.get(SERIAL)));
    }

    @Test
    public void bothTransportsFailingJoinsTheirReasons() throws Exception {
        removeNodes("led-front-red", "led-front-green");
        // With the serial file also gone, both transports fail, and their reasons are joined with
        // "; ", each prefixed by its transport name.
        Files.delete(Paths.get(SERIAL));
        assertResult(Status.ERROR, "SYSFS: no red/green brightness node under /sys/class/leds; SERIAL: "
                + SERIAL + " does not exist", led("red", "[]"));
    }

    @Test
    public void unwritableNodeFallsBackToSuAndSaysSo() throws Exception {
        removeNodes("led-front-red");
        // A directory at the Led.LED_RED path can't be written as a file, so the red write fails
        // and the su fallback is tried. Green's node is still written to 255, so one failing node
        // doesn't stop the other.
        new File(Led.LED_RED).mkdirs();
        Files.delete(Paths.get(SERIAL));
        String error = led("orange", "[]").getStrMessage();
        assertTrue(error, error.startsWith("SYSFS: cannot write " + Led.LED_RED + " ("));
        assertTrue(error, error.endsWith(", and su failed); SERIAL: " + SERIAL + " does not exist"));
        assertEquals("255", brightness("led-front-green"));
    }

    private static void removeNodes(String... names) throws Exception {
        for (String name : names) {
            try (Stream<Path> files = Files.walk(Paths.get(LEDS + name))) {
                // Deepest paths come first in reverse order, so each directory is empty by the
                // time it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
