/*
 * Loads the plugin list from plugin.xml, starts Cordova's PluginManager on a mocked web view, and
 * answers each call with the PluginResult the plugin sends back. The mocked web view's
 * sendPluginResult stores every result in a concurrent map keyed by callback id. exec waits on
 * that map by polling it, so the host must be started before exec and stopped after the last call.
 * Plugins that ask for Cordova's thread pool get one single-thread executor. run turns the call
 * system property into a sequence of exec calls and prints each status and message.
 */
package nl.bravetix.prodvx;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.util.Xml;

import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part of a Cordova app: plugin.xml read by Cordova's ConfigXmlParser, Cordova's
 * PluginManager over a web view that collects each PluginResult, and a thread pool. Run alone it
 * is the start: -Dcall='SERVICE ACTION [ARGS]; ...' and optionally -Dmodel=MODEL.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

    /**
     * Filled from whatever thread the plugin answers on and read by exec's polling thread, so it
     * has to be a concurrent map.
     */
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    /**
     * A single thread, so background tasks the plugins submit run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private PluginManager pluginManager;
    /**
     * Only ever grows, so each exec gets its own id even when the service name repeats.
     */
    private int callbackIds = 0;

    /** Reads plugin.xml and starts the plugins that load with the app. */
    public CordovaHost start() throws Exception {
        CordovaWebView webView = mock(CordovaWebView.class);
        // Cordova calls sendPluginResult(result, callbackId), so argument 1 is the key and
        // argument 0 the value.
        doAnswer(invocation -> results.put(invocation.getArgument(1), invocation.getArgument(0)))
                .when(webView).sendPluginResult(any(PluginResult.class), anyString());
        CordovaInterface cordova = mock(CordovaInterface.class);
        when(cordova.getThreadPool()).thenReturn(threadPool);

        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory the test runs in.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        pluginManager.init();
        return this;
    }

    /** Passes one call to Cordova and waits for its result. */
    public PluginResult exec(String service, String action, String jsonArgs) throws Exception {
        // For example, the first two calls to Led get the ids "Led1" and "Led2".
        String callbackId = service + (++callbackIds);
        pluginManager.exec(service, action, callbackId, jsonArgs);
        // A plugin that answers synchronously has stored its result before pluginManager.exec
        // returns, so the loop ends at once. Otherwise the map is checked every 10 ms, and the
        // call fails once more than 30000 ms have been counted.
        for (int waited = 0; !results.containsKey(callbackId); waited += 10) {
            if (waited > 30000) {
                throw new AssertionError("no result for " + service + " " + action);
            }
            Thread.sleep(10);
        }
        // Removing the result keeps the map from growing across calls.
        return results.remove(callbackId);
    }

    /**
     * Calls onDestroy first so plugins can release what they hold, then shuts down the pool, which
     * takes no new tasks after this.
     */
    public void stop() throws Exception {
        pluginManager.onDestroy();
        threadPool.shutdown();
    }

    @Test
    public void run() throws Exception {
        // Set before start, so the plugins already see this model when they are initialised.
        if (System.getProperty("model") != null) {
            ShadowBuild.setModel(System.getProperty("model"));
        }
        start();
        // For example, -Dcall='Led red; Led diag' gives two calls. The default "" splits into one
        // blank call, which the length check skips.
        for (String call : System.getProperty("call", "").split(";")) {
            // A limit of 3 keeps JSON arguments that contain spaces together as the third word.
            String[] words = call.trim().split("\\s+", 3);
            if (words.length < 2) {
                continue;
            }
            PluginResult result = exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
            // getStatus returns the ordinal of the status, so the name is looked up through
            // values().
            System.out.println(words[0] + " " + words[1] + " -> "
                    + PluginResult.Status.values()[result.getStatus()].name() + " " + result.getMessage());
        }
        stop();
    }
}
