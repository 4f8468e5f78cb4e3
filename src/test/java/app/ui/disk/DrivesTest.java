/*
 * Robolectric tests of the Drives menu. They open each drive dialog, press its buttons by view id,
 * pick files from the chooser, and assert both the line written to the .bxrc and the menu icon.
 * The creation and conversion tests wait on the progress dialog in task(). The last test checks
 * that each bad entry is refused with a toast while the dialog stays open and the config stays
 * unchanged.
 */
package app.ui.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;

import lb.myapp.lbochs.LbochsTest;
import lb.myapp.lbochs.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DrivesTest extends LbochsTest {

    /**
     * The dialog under test, reassigned whenever another dialog is opened.
     */
    private Dialog d;

    /**
     * Starts the activity, walks the menu titles in order and keeps the dialog that ends up shown.
     */
    private void open(String... titles) {
        start();
        menu(titles);
        d = dialog();
    }

    /**
     * Idling after the click lets posted work run before the next assertion.
     */
    private void press(int id) {
        d.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    private void type(int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    private boolean checked(int id) {
        return ((RadioButton) d.findViewById(id)).isChecked();
    }

    private void file(String name) throws Exception {
        new File(app.workingDir, name).createNewFile();
    }

    /** Waits for the disk tool's thread under its progress dialog; returns the result told. */
    private String task() {
        // The tool runs on its own thread, so the loop sleeps and drains the main looper, up to
        // 3000 rounds, until the posted Runnable dismisses the progress dialog. Its toast is then
        // returned.
        assertTrue(ShadowDialog.getShownDialogs().contains(app.progressDialog));
        for (int i = 0; i < 3000 && app.progressDialog.isShowing(); i++) {
            sleep();
            idle();
        }
        return toast();
    }

    @Test
    public void floppy() throws Exception {
        open("Settings", "Drives", "Floppy");
        // The floppy dialog reuses the CD-ROM dialog's view ids.
        assertEquals("FREEDOS.FD", text(R.id.cdromPath));
        assertTrue(checked(R.id.cdromInserted));
        file("new.img");
        press(R.id.cdromDialogSearch);
        choose("new.img");
        assertEquals("new.img", text(R.id.cdromPath));
        press(R.id.dialogOk);
        assertTrue(bxrc().contains("floppya: type=1_44, 1_44=new.img, status=inserted"));
        // The icon follows the inserted status just written.
        assertEquals(R.drawable.floppy_inserted, item("Floppy").icon);
    }

    @Test
    public void cdrom() {
        open("Settings", "Drives", "CD Rom");
        assertEquals("CDROM.ISO", text(R.id.cdromPath));
        press(R.id.cdromEjected);
        press(R.id.dialogOk);
        assertTrue(bxrc().contains("ata0-slave: type=cdrom, path=CDROM.ISO, status=ejected"));
        assertEquals(R.drawable.cdrom, item("CD Rom").icon);
    }

    @Test
    public void hardDisks() throws Exception {
        // The first "Hard Disk" opens the submenu and the second opens the first disk's dialog.
        open("Settings", "Drives", "Hard Disk", "Hard Disk");
        assertEquals("LBOCHS.HD", text(R.id.hdPath));
        assertTrue(checked(R.id.hdEnabled) && checked(R.id.hdFlat));
        d.dismiss();
        file("two.vhd");
        click("2nd Hard Disk");
        d = dialog();
        // The second disk starts disabled with an empty path.
        assertTrue(checked(R.id.hdDisabled) && text(R.id.hdPath).isEmpty());
        press(R.id.hdDialogSearch);
        choose("two.vhd");
        press(R.id.hdEnabled);
        press(R.id.dialogOk);
        // Choosing the .vhd file is written as mode=vpc.
        assertTrue(bxrc().contains("ata1-master: type=disk, path=two.vhd, mode=vpc"));
        assertEquals(R.drawable.disk_inserted, item("2nd Hard Disk").icon);
    }

    @Test
    public void sharedDisk() throws Exception {
        open("Settings", "Drives", "Hard Disk", "Shared Disk (Host Dir.)");
        assertEquals("DISKFAT", text(R.id.dirPath));
        assertEquals("127M", text(R.id.dirSize));
        new File(app.workingDir, "share").mkdir();
        press(R.id.dirDialogSearch);
        // ".." moves up a folder before "share/" is entered, and the alert confirms that folder.
        choose("..");
        choose("share/");
        ok(alert());
        assertEquals("share", text(R.id.dirPath));
        type(R.id.dirSize, "256M");
        press(R.id.hdGeometry);
        AlertDialog g = alert();
        // The second geometry entry is set to 8, which appears as heads=8 in the written line.
        tap(g.getListView(), 1);
        enter("8");
        ok(g);
        // Once a geometry is set, the size field shows the size that geometry gives, so the typed
        // 256M is replaced.
        assertEquals("127M", text(R.id.dirSize));
        press(R.id.dialogOk);
        assertTrue(bxrc().contains("ata1-slave: type=disk, path=share, mode=vvfat, cylinders=520, heads=8, spt=63"));
        assertNull(item("Floppy"));
        assertEquals(R.drawable.shared_disk_enabled, item("Shared Disk (Host Dir.)").icon);
        // A line whose cylinders value is not a number must still let the dialog open and show the
        // path.
        app.config.ini.setLine("ata1-slave", "type=disk, path=share, mode=vvfat, cylinders=x, heads=8, spt=63", null);
        click("Shared Disk (Host Dir.)");
        d = dialog();
        assertEquals("share", text(R.id.dirPath));
    }

    @Test
    public void createFloppy() {
        open("Settings", "Drives", "Create Floppy");
        choose("1.44M");
        enter("new.img");
        // "Done" is the message for a zero return code.
        assertEquals("Done", task());
        assertEquals(1474560, new File(app.workingDir, "new.img").length());
        click("Create Floppy");
        choose("720k");
        enter("new.img");
        // Creating the same file again returns 1, and the message begins with the tool's name and
        // code.
        assertTrue(task().startsWith("bximage failed (1):"));
    }

    @Test
    public void createDisk() {
        open("Settings", "Drives", "Hard Disk", "Create Hard Disk");
        choose("Flat");
        enter("5");
        // An out-of-range size is refused and the size prompt is answered again.
        assertEquals("Value must be between 10 and 131072", toast());
        enter("10");
        enter("new.img");
        assertEquals("Done", task());
        assertEquals(10321920, new File(app.workingDir, "new.img").length());
    }

    @Test
    public void convertDisk() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Total memory is fixed at 2 GiB through the shadow before the menu is opened.
        info.totalMem = 2L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        open("Settings", "Drives", "Hard Disk", "Convert Hard Disk");
        choose("LBOCHS.HD");
        choose("Growing");
        enter("LBOCHS.grw");
        assertEquals("Done", task());
        assertTrue(new File(app.workingDir, "LBOCHS.grw").length() > 0);
    }

    @Test
    public void missingMediaDisabledAtStart() {
        start();
        new File(app.workingDir, "FREEDOS.FD").delete();
        new File(app.workingDir, "DISKFAT/README.TXT").delete();
        new File(app.workingDir, "DISKFAT").delete();
        // Restarting after the media are deleted makes the startup checks run again.
        restart();
        assertTrue(ShadowToast.showedToast("Invalid floppy - disabled"));
        assertTrue(ShadowToast.showedToast("Invalid shared disk - disabled"));
        // The floppy path is kept but marked ejected, while the shared disk becomes type none.
        assertTrue(bxrc().contains("1_44=FREEDOS.FD, status=ejected"));
        assertTrue(bxrc().contains("ata1-slave: type=none, path=DISKFAT"));
    }

    /** A missing, empty or wrong path, a bad size or geometry is refused and the config kept. */
    @Test
    public void refusals() throws Exception {
        open("Settings", "Drives", "Floppy");
        // Snapshot of the config, compared at the end to prove nothing was written.
        String bxrc = bxrc(), wd = app.workingDir;
        type(R.id.cdromPath, "nofile.img");
        press(R.id.dialogOk);
        // The message joins the working directory, which ends in a slash, with the typed name.
        assertEquals("File does not exist:\n" + wd + "nofile.img", toast());
        press(R.id.cdromDialogClearPath);
        press(R.id.dialogOk);
        assertEquals("File name is null", toast());
        d.dismiss();
        click("Hard Disk");
        click("Hard Disk");
        d = dialog();
        press(R.id.hdGeometry);
        AlertDialog g = alert();
        tap(g.getListView(), 0);
        enter("20");
        ok(g);
        press(R.id.dialogOk);
        assertEquals("Wrong disk geometry", toast());
        d.dismiss();
        click("Shared Disk (Host Dir.)");
        d = dialog();
        // Each case holds a path, a size (empty keeps the field), and the toast expected.
        String[][] cases = {{"nodir", "", "Directory does not exist:\n" + wd + "nodir"},
            {"FREEDOS.FD", "", "Not a directory:\n" + wd + "FREEDOS.FD"}, {"", "", "Directory name is null"},
            {"DISKFAT", "12X", "Size must be a number + M or G"}, {"DISKFAT", "64M", "Size must be >=128M and <=128G"}};
        for (String[] c : cases) {
            type(R.id.dirPath, c[0]);
            if (!c[1].isEmpty())
                type(R.id.dirSize, c[1]);
            press(R.id.dialogOk);
            assertEquals(c[2], toast());
        }
        // After every refusal the dialog is still open.
        assertTrue(d.isShowing());
        assertEquals(bxrc, bxrc());
    }
}
