/*
 * Stand-in for the host hooking framework's android.app.AndroidAppHelper, which the framework
 * provides at run time and no registry serves. It has the one member RepeatCore calls and is on
 * the test class path only.
 */
package android.app;

public final class AndroidAppHelper {

    private AndroidAppHelper() {}

    /** The running Application, or null when there is none. */
    public static Application currentApplication() {
        return ActivityThread.currentApplication();
    }
}
