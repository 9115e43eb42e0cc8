/*
 * Cordova plugin whose start and stop actions report success at once and do nothing else; any
 * other action returns false, telling Cordova it is not handled.
 */
package nl.bravetix.prodvx;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class DiscoveryManager extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        if (action.equals("start")) {
            callbackContext.success();
            return true;
        }
        if (action.equals("stop")) {
            callbackContext.success();
            return true;
        }
        return false;
    }

}
