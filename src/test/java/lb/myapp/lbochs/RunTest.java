/*
 * Exercises the Run Options and Options menu entries. It checks their effect through the
 * statically imported fields of `JavaInterfaceLbochs` (`arguments`, `resets`, `lastResetHard`,
 * `speedUnlocked`, `sentKeys`, `paused` and others), the settings properties, and the activity's
 * views. Many tests restart after a choice to check that it is stored in settings and applied
 * again at the next start.
 */
package lb.myapp.lbochs;

import static lb.myapp.lbochs.JavaInterfaceLbochs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.util.Arrays;

import lb.myapp.SDLActivityExtItf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Run options, display, keyboard, sound, pause and resume. */
public class RunTest extends LbochsTest {

    /**
     * Reads the raw stored property; null when the key is not stored.
     */
    String set(String key) {
        return app.settings.properties.getProperty(key);
    }

    /**
     * The latest dialog must be a progress dialog that has already closed; its message tells which
     * checkpoint step ran.
     */
    String progress() {
        ProgressDialog d = (ProgressDialog) dialog();
        assertFalse(d.isShowing());
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void suspendThenRestore() {
        start();
        menu("Run Options", "Suspend");
        assertEquals("Saving checkpoint...", progress());
        // Suspend leaves "bochs.state" in `stateFilePath`, and the next start must pass "-r" among
        // the core arguments and leave `busy` cleared.
        assertTrue(new File(app.stateFilePath, "bochs.state").exists());
        restart();
        assertTrue(Arrays.asList(arguments).contains("-r"));
        assertEquals("Restoring checkpoint...", progress());
        assertFalse(app.busy);
    }

    @Test
    public void resets() {
        start();
        menu("Run Options", "Reset (Hard)");
        assertTrue(lastResetHard);
        menu("Run Options", "Reset (Soft)");
        assertFalse(lastResetHard);
        // Both resets are counted; `lastResetHard` follows the one chosen last.
        assertEquals(2, resets);
    }

    @Test
    public void screenshot() {
        start();
        menu("Run Options", "Screenshot");
        assertEquals("Screenshot saved", toast());
        // The saved file name must be "Lbochs_" plus 14 digits plus ".png", and no "Lbochs.bmp"
        // may remain in the external files directory.
        assertTrue(new File(app.screenshotDir).list()[0].matches("Lbochs_\\d{14}\\.png"));
        assertFalse(new File(app.getExternalFilesDir(null), "Lbochs.bmp").exists());
    }

    @Test
    public void unlockSpeed() {
        start();
        menu("Run Options", "Unlock Speed");
        assertTrue(speedUnlocked);
        menu("Run Options");
        assertTrue(item("Unlock Speed").checked);
    }

    @Test
    public void statusbarAndIps() {
        start();
        menu("Settings", "Options", "...", "Show Statusbar");
        click("Show IPS");
        click("Show IPS %");
        // After the three toggles the statusbar and IPS are off and IPS % is on; the same state
        // must hold, and show as item checks, after a restart.
        assertFalse(statusBarShown || ipsShown || !ipsPercShown);
        restart();
        assertFalse(statusBarShown || ipsShown || !ipsPercShown);
        menu("Settings", "Options", "...");
        assertFalse(item("Show Statusbar").checked || item("Show IPS").checked || !item("Show IPS %").checked);
    }

    @Test
    public void pcKeyboardSetting() {
        // In landscape the PC Keyboard entry stores `useQwertyWindow=false`. In portrait after a
        // restart the keyboard shows, choosing the entry again hides it, and it stays hidden after
        // another restart.
        RuntimeEnvironment.setQualifiers("+land");
        start();
        menu("Settings", "Options", "PC Keyboard");
        assertEquals("false", set("useQwertyWindow"));
        RuntimeEnvironment.setQualifiers("+port");
        restart();
        assertTrue(app.pcKeyboard.view.isShown());
        menu("Settings", "Options", "PC Keyboard");
        assertEquals("PC Keyboard disabled", toast());
        assertFalse(app.pcKeyboard.view.isShown());
        restart();
        assertFalse(app.pcKeyboardEnabled || app.qwertyWindowEnabled || app.pcKeyboard.view.isShown());
    }

    @Test
    public void pcKeyboard() {
        start();
        app.toggleKeyboard();
        assertFalse(app.pcKeyboard.view.isShown());
        app.toggleKeyboard();
        // Caps followed by A must set `capsLock` and send the A key name; hiding and showing the
        // keyboard keeps the caps state.
        app.pcKeyboard.view.findViewWithTag("Caps").performClick();
        app.pcKeyboard.view.findViewWithTag("A").performClick();
        assertTrue(capsLock && sentKeys.contains(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_A)));
        app.toggleKeyboard();
        app.toggleKeyboard();
        assertTrue(app.pcKeyboard.view.isShown() && app.pcKeyboard.capsLock);
    }

    @Test
    public void fullKeypad() {
        start();
        menu("Settings", "Options", "Full Keypad");
        assertTrue(defaultKeypad);
        restart();
        menu("Settings", "Options");
        assertTrue(item("Full Keypad").checked);
    }

    @Test
    public void fastKeyboard() {
        RuntimeEnvironment.setQualifiers("+land");
        start();
        menu("Settings", "Options", "Fast Keyb. Open");
        assertEquals("Long Press Back for Menu", toast());
        // With fast keyboard open, a short back press after the menu is dismissed brings up the
        // soft keyboard instead of the menu.
        app.activeDialog.dialog.dismiss();
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(app.activeDialog.isOpen);
        assertTrue(shadowOf(app.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
        restart();
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Arguments: downTime 0, eventTime 0, key down, back, repeat 1, meta 0, device 0, scancode
        // 0, long press flag. A long press between the plain down and up opens the menu.
        app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(app.activeDialog.isOpen);
    }

    @Test
    public void mixerVolume() {
        start();
        menu("Settings", "Options", "Mixer Volume");
        ((SeekBar) find(alert().getWindow().getDecorView(), SeekBar.class)).setProgress(0);
        // The slider found in the volume alert is set to 0 first; after a restart a volume of 0 is
        // reported in a toast.
        ok(alert());
        assertEquals(0, sdlMixerVolume);
        restart();
        assertEquals("Warning: Audio Mixer Volume is 0", toast());
    }

    /**
     * Depth-first search for the first view of class `c`; on a matching child it searches that
     * child again to return the view.
     */
    static View find(View v, Class<?> c) {
        if (c.isInstance(v))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (find(((ViewGroup) v).getChildAt(i), c) != null)
                return find(((ViewGroup) v).getChildAt(i), c);
        return null;
    }

    @Test
    public void fixAr43() {
        start();
        menu("Settings", "Options", "Fix AR 4:3");
        // The first choice clears `screenAR43` and it stays cleared across a restart. The second
        // choice sets it again and removes the `fixAr43` property.
        assertFalse(SDLActivityExtItf.screenAR43);
        restart();
        assertFalse(SDLActivityExtItf.screenAR43);
        menu("Settings", "Options", "Fix AR 4:3");
        assertNull(set("fixAr43"));
        assertTrue(SDLActivityExtItf.screenAR43);
    }

    @Test
    public void keyboardParams() {
        start();
        menu("Settings", "Configuration", "PC Hardware", "...", "Keyboard Params");
        android.app.AlertDialog kv = alert();
        // Row 0 takes serial delay 300. Entering 0 for paste delay leaves the parameter at 100000,
        // and the row reads "Paste Delay: 100000".
        tap(kv.getListView(), 0);
        enter("300");
        tap(kv.getListView(), 1);
        enter("0");
        assertEquals(300, getParamNum("keyboard_mouse.keyboard.serial_delay"));
        assertEquals(100000, getParamNum("keyboard_mouse.keyboard.paste_delay"));
        assertTrue(bxrc().contains("keyboard: serial_delay=300, user_shortcut"));
        assertEquals("Paste Delay: 100000", kv.getListView().getAdapter().getItem(1));
    }

    @Test
    public void sendUserKey() {
        start();
        menu("Settings", "Options", "...", "Send User Key");
        // The first rejected token is named in the toast. A valid sequence is sent as one entry,
        // the last in `sentKeys`.
        enter("ctrl-alt-bad");
        assertEquals("Key Sequence Invalid: bad", toast());
        enter("ctrl-alt-del");
        assertEquals("ctrl-alt-del", sentKeys.get(sentKeys.size() - 1));
    }

    @Test
    public void notification() {
        start();
        // Stopping sets `paused` and starts the keep-alive service. The test runs that service
        // itself to see its "System paused" notification. Restarting clears `paused` and stops the
        // service, and destroying the service removes the notification. Once Use Notification is
        // turned off, stopping starts no service, and the choice survives a restart.
        controller.pause().stop();
        assertTrue(paused);
        Intent i = shadowOf(app).getNextStartedService();
        ServiceController<ActivityKeepAlive> s = Robolectric.buildService(ActivityKeepAlive.class, i).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("System paused", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
        controller.restart();
        assertFalse(paused);
        assertEquals(i.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        s.destroy();
        assertEquals(0, shadowOf(nm).size());
        menu("Settings", "Options", "...", "Use Notification");
        controller.pause().stop();
        assertTrue(paused);
        assertNull(shadowOf(app).getNextStartedService());
        restart();
        assertFalse(app.notificationEnabled);
    }
}
