package lb.myapp;

/**
 * Stand-in for the app's JNI interface to the native side, which can't be had here: it keeps the working
 * folder the core resolves relative paths against.
 */
public class JavaInterface {

    public static String appWorkDir;

    public static void setAppWorkDir(String dir) {
        appWorkDir = dir;
    }
}
