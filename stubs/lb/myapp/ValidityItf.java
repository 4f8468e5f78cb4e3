package lb.myapp;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the native expiry, install-signature and media checks, which can't be had here. The checks
 * stay in force and always refuse: no setting, date or call makes checkD, checkS or checkM pass.
 */
public class ValidityItf {

    public static Context appContext;
    public static PackageManager packageManager;
    public static String media, jni;
    public static int mediaCrc32, mediaSize;

    public static void setAppCtx(Context context, PackageManager pm) {
        appContext = context;
        packageManager = pm;
    }

    public static void setMI(String name, int crc32, int size, String jniCheck) {
        media = name;
        mediaCrc32 = crc32;
        mediaSize = size;
        jni = jniCheck;
    }

    /** Resets the expiry record after an install; there is none here. */
    public static void resD() {
    }

    /** Expiry date; there is none to give. */
    public static String getD() {
        return "";
    }

    public static boolean checkD() {
        return false;
    }

    public static boolean checkS() {
        return false;
    }

    public static boolean checkM() {
        return false;
    }

    /** The processor of this machine, named as the app compares it. */
    public static String getCurrentABI() {
        String arch = System.getProperty("os.arch");
        boolean arm = arch.startsWith("arm") || arch.startsWith("aarch");
        boolean wide = arch.contains("64");
        return (arm ? "ARM" : "X86") + (wide ? "-64" : "");
    }
}
