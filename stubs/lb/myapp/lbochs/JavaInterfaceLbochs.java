/*
 * Imitates the emulator core by keeping session state in static fields rather than running a
 * machine. nativeMain clears that state under the class lock and fills params from the -f config's
 * "section: key=value" entries listed in PARAMS. It then merges name=value lines from the -r
 * folder's bochs.state between commands 111 and 112, and sends 101; saveSimState writes params
 * back in that format and sends 110. getParamNum turns a value such as "2K" into 2000. Key,
 * toggle, pause and reset calls only record flags or counts, and runTool runs the named program,
 * keeps its merged output in lastToolOutput and returns its exit code, or -1 on failure.
 */
package lb.myapp.lbochs;

import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * Stand-in for the Bochs core behind JNI (liblbochs&lt;cpu&gt;.so), which can't be had here. It emulates no
 * PC: each session reads the config it is started with (-f) for the parameters the app asks about and the
 * ipsperc display option, keeps what is set, answers the commands like the core (101 session started, 110
 * state saved, 111/112 state restored) and hands the disk tool on to Debian's bximage.
 */
public class JavaInterfaceLbochs {

    /** Core parameter name -> config section and key it is read from. */
    private static final String[][] PARAMS = {
        {"display.vga_update_frequency", "vga", "update_freq"},
        {"keyboard_mouse.keyboard.serial_delay", "keyboard", "serial_delay"},
        {"keyboard_mouse.keyboard.paste_delay", "keyboard", "paste_delay"},
        {"keyboard_mouse.keyboard.user_shortcut", "keyboard", "user_shortcut"},
        {"sound.sb16.dmatimer", "sb16", "dmatimer"}};

    public static final Map<String, String> params = new HashMap<String, String>();
    public static final List<String> sentKeys = new ArrayList<String>();
    public static boolean statusBarShown = true, ipsShown = true, ipsPercShown, defaultKeypad, speedUnlocked,
            paused, capsLock, numLock, scrollLock, lastResetHard;
    public static int sdlMixerVolume, resets;
    public static String[] arguments;
    public static String lastToolOutput = "";

    /** The core's main: starts a fresh session with the given command line. */
    public static void nativeMain(String[] args) {
        arguments = args;
        List<String> list = Arrays.asList(args);
        int f = list.indexOf("-f");
        int r = list.indexOf("-r");
        synchronized (JavaInterfaceLbochs.class) {
            params.clear();
            sentKeys.clear();
            statusBarShown = ipsShown = true;
            ipsPercShown = paused = speedUnlocked = capsLock = numLock = scrollLock = false;
            resets = 0;
            if (f >= 0)
                readConfig(args[f + 1]);
        }
        if (r >= 0) {
            SDLActivity.sendCommand(111, null);
            readState(args[r + 1]);
            SDLActivity.sendCommand(112, null);
        }
        SDLActivity.sendCommand(101, null);
    }

    private static void readConfig(String path) {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = br.readLine()) != null) {
                int colon = line.indexOf(':');
                if (line.trim().startsWith("#") || colon < 0)
                    continue;
                String section = line.substring(0, colon).trim();
                if (section.equals("display_library"))
                    ipsPercShown = line.contains("ipsperc");
                for (String option : line.substring(colon + 1).split(",")) {
                    String[] kv = option.split("=", 2);
                    for (String[] p : PARAMS)
                        if (kv.length == 2 && p[1].equals(section) && p[2].equals(kv[0].trim()))
                            params.put(p[0], kv[1].trim());
                }
            }
        }
        catch (IOException ignored) {
            // A missing config leaves the defaults
        }
    }

    private static synchronized void readState(String folder) {
        try (BufferedReader br = new BufferedReader(new FileReader(new File(folder, "bochs.state")))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] kv = line.split("=", 2);
                if (kv.length == 2)
                    params.put(kv[0], kv[1]);
            }
        }
        catch (IOException ignored) {
            // Nothing saved
        }
    }

    public static synchronized void saveSimState(String path) {
        try (FileWriter w = new FileWriter(new File(path, "bochs.state"))) {
            for (Map.Entry<String, String> e : params.entrySet())
                w.write(e.getKey() + "=" + e.getValue() + "\n");
        }
        catch (IOException ignored) {
            // The core reports no error either
        }
        SDLActivity.sendCommand(110, null);
    }

    public static synchronized int getParamNum(String name) {
        String v = params.get(name);
        if (v == null || v.isEmpty())
            return 0;
        int mult = v.endsWith("K") ? 1000 : v.endsWith("M") ? 1000000 : 1;
        return Integer.parseInt(mult == 1 ? v : v.substring(0, v.length() - 1)) * mult;
    }

    public static synchronized void setParamNum(String name, int value) {
        params.put(name, Integer.toString(value));
    }

    public static synchronized String getParamString(String name) {
        return params.get(name);
    }

    public static synchronized void setParamString(String name, String value) {
        params.put(name, value);
    }

    /** Sends the user shortcut key sequence to the guest. */
    public static synchronized void sendUserKey() {
        sentKeys.add(params.get("keyboard_mouse.keyboard.user_shortcut"));
    }

    /** A key of the on-screen keyboard; lock keys toggle the guest's lock states. */
    public static synchronized void onKey(int keycode, boolean down) {
        if (!down)
            return;
        sentKeys.add(KeyEvent.keyCodeToString(keycode));
        if (keycode == KeyEvent.KEYCODE_CAPS_LOCK)
            capsLock = !capsLock;
        else if (keycode == KeyEvent.KEYCODE_NUM_LOCK)
            numLock = !numLock;
        else if (keycode == KeyEvent.KEYCODE_SCROLL_LOCK)
            scrollLock = !scrollLock;
    }

    public static boolean getCapsLock() {
        return capsLock;
    }

    public static boolean getNumLock() {
        return numLock;
    }

    public static boolean getScrollLock() {
        return scrollLock;
    }

    public static boolean mtEnabled() {
        return true;
    }

    public static void toggleScreen() {
        statusBarShown = !statusBarShown;
    }

    public static void toggleShowIps() {
        ipsShown = !ipsShown;
    }

    public static void toggleShowIpsPerc() {
        ipsPercShown = !ipsPercShown;
    }

    public static void setSdlMixerVolume(int volume) {
        sdlMixerVolume = volume;
    }

    public static void setDefaultKeypad(boolean full) {
        defaultKeypad = full;
    }

    public static void reset(boolean hard) {
        resets++;
        lastResetHard = hard;
    }

    public static void unlockSpeed(boolean unlocked) {
        speedUnlocked = unlocked;
    }

    public static void handlePause(boolean runInBackground) {
        paused = !runInBackground;
    }

    public static void handleResume() {
        paused = false;
    }

    /** Runs a disk tool (args[0] names it) in cwd; hands on to the installed program. */
    public static int runTool(String[] args, String cwd) {
        try {
            Process p = new ProcessBuilder(args).directory(new File(cwd)).redirectErrorStream(true).start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            int rc = p.waitFor();
            lastToolOutput = out.toString();
            return rc;
        }
        catch (IOException | InterruptedException e) {
            lastToolOutput = String.valueOf(e.getMessage());
            return -1;
        }
    }
}
