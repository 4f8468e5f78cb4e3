/*
 * Checks that ConfigFile reads quoted values and whole lines and edits them in place. Comments,
 * trailing remarks and untouched lines must survive the edits. The test compares the final file
 * byte for byte.
 */
package app.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading and writing sections and keys of a .bxrc, the rest of the file kept. */
public class ConfigFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editsKeepTheRest() throws Exception {
        File f = tmp.newFile();
        // The input mixes a commented line, a trailing comment and a quoted path with a blank.
        Files.write(f.toPath(), ("# x: y=1\ncpu: count=1, ips=5M # fast\n"
                + "ata0-master: type=disk, path=\"my disk.img\"\nboot: disk\n").getBytes());
        ConfigFile ini = new ConfigFile(f.getPath());
        assertEquals("my disk.img", ini.getValue("ata0-master", "path"));
        assertEquals("disk", ini.getLine("boot"));
        // A commented-out line is not read as section "x".
        assertNull(ini.getLine("x"));
        // A missing key in an existing section and a missing section both throw
        // MissingKeyException.
        for (String[] missing : new String[][] {{"cpu", "model"}, {"x", "y"}})
            try {
                ini.getValue(missing[0], missing[1]);
                fail();
            }
            catch (ConfigEdit.MissingKeyException expected) {
            }
        // The last argument names the key to insert after, so quantum lands between count and ips.
        ini.setValue("cpu", "quantum", "8", "count");
        ini.setValue("ata0-master", "path", "a b.img", null);
        // A new line is inserted directly after the cpu line.
        ini.setLine("clock", "sync=slowdown", "cpu");
        // A section that does not exist yet is appended at the end.
        ini.setValue("mouse", "type", "imps2", null);
        // Removing the only value drops the boot line; removing from the absent vga section
        // changes nothing.
        ini.removeValue("boot", "disk");
        ini.removeValue("vga", "extension");
        assertEquals("# x: y=1\ncpu: count=1, quantum=8, ips=5M # fast\nclock: sync=slowdown\n"
                + "ata0-master: type=disk, path=\"a b.img\"\nmouse: type=imps2\n",
                new String(Files.readAllBytes(f.toPath())));
    }
}
