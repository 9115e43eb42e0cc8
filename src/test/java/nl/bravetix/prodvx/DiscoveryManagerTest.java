/*
 * Checks through CordovaHost that DiscoveryManager answers start and stop with OK and answers
 * scan, an action it doesn't know, with INVALID_ACTION. getStatus returns an int, so statuses are
 * compared by their ordinal.
 */
package nl.bravetix.prodvx;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {

    @Test
    public void startAndStopAnswerSuccessAndOtherActionsAreInvalid() throws Exception {
        CordovaHost host = new CordovaHost().start();
        assertEquals(Status.OK.ordinal(), host.exec("DiscoveryManager", "start", "[]").getStatus());
        assertEquals(Status.OK.ordinal(), host.exec("DiscoveryManager", "stop", "[]").getStatus());
        assertEquals(Status.INVALID_ACTION.ordinal(), host.exec("DiscoveryManager", "scan", "[]").getStatus());
        host.stop();
    }
}
