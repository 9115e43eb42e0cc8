package nl.bravetix.meetingroomapp;

/**
 * The host app's part that Led.exitApp looks up: a static exitApp that records the call.
 */
public class MainActivity {

    public static int exitCalls = 0;

    public static void exitApp() {
        exitCalls++;
        System.out.println("MainActivity.exitApp called");
    }
}
