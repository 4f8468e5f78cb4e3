/*
 * Covers the install on first start, what later starts keep or replace, and menu navigation. The
 * first start copies ROM and config files into the files directory and disk images into the
 * external files directory. It writes lbochs.bxrc with guest memory chosen from the device's total
 * memory, then starts the core with `-q -f` and the config path. Later starts keep the user's disk
 * image and config. When install.dat records a different abi, the images other than LBOCHS.HD are
 * replaced and the old config is renamed.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends LbochsTest {

    @Test
    public void firstAndNextStart() throws Exception {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // Total memory of 3 GiB (3 shifted left 30 bits) is expected to give "guest=256"; with
        // Robolectric's default memory the failed-install test expects "guest=64".
        mem.totalMem = 3L << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(mem);
        start();
        File ext = app.getExternalFilesDir(null), hd = new File(ext, "LBOCHS.HD");
        for (String f : "BIOS-bochs-latest VGABIOS-lgpl-latest-cirrus bxrc.txt".split(" "))
            assertTrue(f, new File(app.getFilesDir(), f).isFile());
        for (String f : "FREEDOS.FD CDROM.ISO LBOCHS.HD DISKFAT/README.TXT bochs_src.tgz lbochs.bxrc".split(" "))
            assertTrue(f, new File(ext, f).isFile());
        assertEquals(new File(ext, "lbochs.bxrc").getPath(), app.config.path);
        assertTrue(bxrc().contains("memory: guest=256, host=256"));
        assertTrue(app.config.getFloppyImage(null));
        assertArrayEquals(new String[] {"-q", "-f", app.configPath}, JavaInterfaceLbochs.arguments);
        assertTrue(app.sessionStarted);
        List<Dialog> alerts = ShadowDialog.getShownDialogs();
        // Two dialogs are shown during this start, the latest being an installation error;
        // confirming the first one finishes the activity.
        assertEquals(2, alerts.size());
        assertTrue(shadowOf(alert()).getMessage().toString().startsWith("Installation Error"));
        ok((AlertDialog) alerts.get(0));
        assertTrue(app.isFinishing());

        // The user's edits to the disk image and config must survive the next start, and no
        // lbochs.old.bxrc may be made.
        Files.write(hd.toPath(), "mine".getBytes());
        Files.write(new File(app.configPath).toPath(), bxrc().replace("guest=256", "guest=32").getBytes());
        restart();
        assertEquals("mine", new String(Files.readAllBytes(hd.toPath())));
        assertTrue(bxrc().contains("guest=32"));
        assertFalse(new File(ext, "lbochs.old.bxrc").exists());
        ok(alert());
        assertTrue(app.isFinishing());
    }

    @Test
    public void abiChangeReinstalls() throws Exception {
        start();
        File ext = app.getExternalFilesDir(null), hd = new File(ext, "LBOCHS.HD"), fd = new File(ext, "FREEDOS.FD");
        Files.write(hd.toPath(), "mine".getBytes());
        Files.write(fd.toPath(), "mine".getBytes());
        Files.write(new File(app.configPath).toPath(), "# old\n".getBytes(), StandardOpenOption.APPEND);
        // An abi value different from the installed one makes the next start reinstall. The old
        // config is saved as lbochs.old.bxrc and a fresh one is written without the appended line.
        Files.write(new File(app.getFilesDir(), "install.dat").toPath(), "version=1.0\nabi=x".getBytes());
        restart();
        assertEquals("mine", new String(Files.readAllBytes(hd.toPath())));
        assertNotEquals("mine", new String(Files.readAllBytes(fd.toPath())));
        assertTrue(new String(Files.readAllBytes(new File(ext, "lbochs.old.bxrc").toPath())).endsWith("# old\n"));
        assertFalse(bxrc().contains("# old"));
        assertEquals("Old config file renamed", toast());
    }

    @Test
    public void failedInstallEndsAndRepeats() {
        File fd = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "FREEDOS.FD");
        // A directory at the FREEDOS.FD path makes its copy fail; the error names the file, and
        // confirming it finishes the activity. Once the directory is removed, the next start
        // installs normally.
        new File(fd, "x").mkdirs();
        start();
        AlertDialog error = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(error).getMessage().toString().contains("FREEDOS.FD"));
        ok(error);
        assertTrue(app.isFinishing());
        new File(fd, "x").delete();
        fd.delete();
        restart();
        assertTrue(fd.isFile() && bxrc().contains("memory: guest=64"));
    }

    @Test
    public void menuLevels() {
        start();
        menu();
        // Script for the menu: a bare title clicks, "=title" asserts the item exists at the
        // current level, and "<" presses back. The final "<" closes the top level.
        for (String s : ("Run Options|=Suspend|<|Settings|Drives|=Boot Sequence|Hard Disk|=2nd Hard Disk|<|=Floppy|<"
                + "|Options|=Fix AR 4:3|...|=Show Statusbar|<|=Mixer Volume|<|Configuration|=RAM|...|=Boot Date/Time"
                + "|Manual Config.|=Edit Config.|<|=Clock Sync|PC Hardware|CPU|=CPU Model|<|BIOS|=BIOS (Video)|<"
                + "|Video|=Video Card|<|Sound|=Sound Card|<|Network|=Network Card|<|Ports|=Serial Ports|<"
                + "|...|=Mouse Type|<|<|=RAM|<|=About|<|=Run Options|<").split("\\|"))
            if (s.equals("<"))
                back();
            else if (s.startsWith("="))
                assertNotNull(s, item(s.substring(1)));
            else
                click(s);
        assertFalse(app.activeDialog.isOpen);
    }

    @Test
    public void menuItems() {
        start();
        menu("Settings", "Options", "...", "Show Statusbar");
        assertEquals("false", app.settings.properties.getProperty("showSB"));
        assertFalse(item("Show Statusbar").checked);
        back();
        back();
        click("Drives");
        click("Hard Disk");
        Dialog menu = dialog();
        // A disabled item ignores the click: the same dialog stays showing and the menu stays
        // open.
        assertFalse(item("Convert Hard Disk").enabled);
        click("Convert Hard Disk");
        assertSame(menu, dialog());
        assertTrue(app.activeDialog.isOpen);
        back();
        back();
        click("About");
        assertTrue(shadowOf(alert()).getMessage().toString().startsWith("Host CPU type: "));
    }

    /** Presses back in the open menu. */
    private void back() {
        // Sent to the menu's own dialog rather than the activity, so back leaves one menu level
        // instead of reaching the activity's back handling.
        app.activeDialog.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.activeDialog.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
