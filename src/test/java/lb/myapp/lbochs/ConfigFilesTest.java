/*
 * Robolectric tests of the configuration menu, shortcuts and launches from other apps. editor()
 * builds the EditConfig activity from the intent the app just started. external() builds a launch
 * intent carrying the app name, CPU, config path, working directory and media. Several tests
 * destroy the activity and start it again with the same intent to check what survives a restart.
 * The chooser() and pick() helpers drive the file chooser that opens when the named media cannot
 * be found.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

public class ConfigFilesTest extends LbochsTest {

    /**
     * The app's external files directory, with a trailing slash for joining names.
     */
    private final String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/";

    /**
     * The final title picks the menu item, and the activity is built from the intent the app
     * started.
     */
    private EditConfig editor(String title) {
        menu("Settings", "Configuration", "...", "Manual Config.", title);
        return Robolectric.buildActivity(EditConfig.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Launch extras as another app would send them, with the chosen file as vMedia.
     */
    private Intent external(String media) {
        return launcher().putExtra("launched", true).putExtra("appName", "Game").putExtra("CPU", "586")
                .putExtra("cfgFilePath", dir + "lbochs.bxrc").putExtra("workingDirPath", dir).putExtra("vMedia", media);
    }

    /** The file chooser opened at the start, behind the alerts. */
    private static AlertDialog chooser() {
        // Keeps the last shown AlertDialog that has a list, skipping plain alerts shown over it.
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)
                found = (AlertDialog) d;
        return found;
    }

    /**
     * Taps every list row whose text equals the name.
     */
    private static void pick(AlertDialog d, String name) {
        for (int i = 0; i < d.getListView().getCount(); i++)
            if (d.getListView().getAdapter().getItem(i).equals(name))
                tap(d.getListView(), i);
    }

    /**
     * Creates parent folders and writes a one-byte file.
     */
    private static void write(String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), "x".getBytes());
    }

    @Test
    public void editConfig() {
        start();
        EditConfig e = editor("Edit Config.");
        // Changes guest memory from 64 to 32 in the current config text.
        e.editor.setText(bxrc().replace("guest=64", "guest=32"));
        ((ViewGroup) e.editor.getParent()).getChildAt(0).performClick();
        assertTrue(bxrc().contains("memory: guest=32"));
        // The activity finishes only after a successful save.
        assertTrue(e.isFinishing());
    }

    @Test
    public void helpConfig() throws Exception {
        start();
        EditConfig e = editor("Help Config.");
        ViewGroup scroll = (ViewGroup) ((ViewGroup) e.findViewById(android.R.id.content)).getChildAt(0);
        // The help view shows bxrc.txt from the files directory unchanged, and no editor is
        // created.
        assertEquals(new String(Files.readAllBytes(new File(app.getFilesDir(), "bxrc.txt").toPath())),
                ((TextView) scroll.getChildAt(0)).getText().toString());
        assertEquals(null, e.editor);
    }

    @Test
    public void changeConfig() throws Exception {
        start();
        Files.write(new File(app.configDir, "other.bxrc").toPath(), bxrc().getBytes());
        menu("Settings", "Configuration", "...", "Manual Config.", "Change Config.");
        choose("other.bxrc");
        // The chosen config is not used until the app starts again.
        assertEquals("Config will be used on next app start.", toast());
        restart();
        assertEquals(dir + "other.bxrc", app.configPath);
    }

    @Test
    public void setWorkingDirectory() {
        Intent intent = external("LBOCHS.HD");
        start(intent);
        new File(dir + "wd").mkdir();
        menu("Settings", "Configuration", "...", "Set Working Directory");
        choose("wd/");
        ok(alert());
        // The activity is destroyed and started again with the same intent to check that the
        // chosen directory is kept.
        controller.pause().stop().destroy();
        start(intent);
        assertEquals(dir + "wd/", app.workingDir);
        assertEquals(dir + "wd/A.IMG", app.resolvePath("A.IMG"));
        controller.pause().stop().destroy();
        // The resetConfig extra returns the working directory to dir.
        start(intent.putExtra("resetConfig", true));
        assertEquals(dir, app.workingDir);
    }

    @Test
    public void createShortcut() {
        start();
        String config = app.configPath;
        menu("Settings", "Create Shortcut");
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.diagScName)).setText("Dos");
        // Choosing the 386 button makes the shortcut load the lbochs386 library.
        d.findViewById(R.id.rb386).performClick();
        d.findViewById(R.id.diagScButCreateSC).performClick();
        assertFalse(d.isShowing());
        ShortcutInfo sc = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Dos", sc.getShortLabel());
        controller.pause().stop().destroy();
        start(sc.getIntent());
        assertEquals("Dos", app.appName);
        assertEquals(config, app.configPath);
        assertEquals("lbochs386", app.getLibraries()[1]);
        // Each shortcut gets its own settings file named after it.
        assertTrue(app.settings.filePath.endsWith("/settings_Dos.dat"));
        assertTrue(app.getNotificationIcon() != null);
        // The Create Shortcut item is absent when the app is started from a shortcut.
        assertEquals(null, item("Create Shortcut"));
        controller.pause().stop().destroy();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The icon path points to a file that does not exist.
        start(sc.getIntent().putExtra("shortcutIconPath", dir + "gone.png"));
        controller.pause().stop();
        assertTrue(shadowOf(app).getNextStartedService() != null);
    }

    @Test
    public void externalLaunchFindsMedia() throws Exception {
        write(dir + "GAME.ISO");
        // Media present in the working directory are inserted as a CD-ROM without a chooser.
        start(external("GAME.ISO").putExtra("vMediaChecks", "1,2,x"));
        assertTrue(bxrc().contains("cdrom, path=GAME.ISO, status=inserted"));
        assertEquals("586", app.getCpuType());
        assertTrue(shadowOf(alert()).getMessage().toString().contains("Internal Error"));
    }

    @Test
    public void externalLaunchMediaChosenOrCancelled() throws Exception {
        write(dir + "cds/GAME.ISO");
        // The media are not in cds/, so the chooser opens there.
        start(external("LBOCHS.HD").putExtra("workingDirPath", dir + "cds/"));
        pick(chooser(), "..");
        pick(chooser(), "LBOCHS.HD");
        // A file picked outside the working directory is written with its full path.
        assertTrue(bxrc().contains("disk, path=" + dir + "LBOCHS.HD, mode=flat"));
        controller.pause().stop().destroy();
        start(external("GAME.ISO"));
        pick(chooser(), "cds/");
        pick(chooser(), "GAME.ISO");
        // A file under the working directory is written relative to it.
        assertTrue(bxrc().contains("path=cds/GAME.ISO, status=inserted"));
        assertFalse(app.isFinishing());
        controller.pause().stop().destroy();
        start(external("NONE.ISO"));
        // Cancelling the chooser finishes the activity.
        chooser().cancel();
        idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void shortcutNeedsNameAndConfig() {
        start();
        menu("Settings", "Create Shortcut");
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.diagScName)).setText(" ");
        d.findViewById(R.id.diagScButCreateSC).performClick();
        assertEquals("Shortcut name is empty", toast());
        ((EditText) d.findViewById(R.id.diagScName)).setText("Dos");
        ((EditText) d.findViewById(R.id.diagScConfig)).setText(dir + "no.bxrc");
        d.findViewById(R.id.diagScButCreateSC).performClick();
        assertTrue(toast().startsWith("Config file does not exist"));
        // The dialog stays open and no shortcut is pinned.
        assertTrue(d.isShowing());
        assertTrue(app.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
    }
}
