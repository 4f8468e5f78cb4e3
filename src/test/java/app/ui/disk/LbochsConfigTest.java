/*
 * Checks how LbochsConfig turns a small .bxrc into menu labels and numbers, and how its setters
 * and edits rewrite the file. Values that the file does not name fall back to defaults. A refused
 * edit writes nothing, and new lines are appended in the order they are set.
 */
package app.ui.disk;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menus' labels and the Bochs values they stand for. */
@RunWith(RobolectricTestRunner.class)
public class LbochsConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void labelsAndBochsValues() throws Exception {
        File f = tmp.newFile();
        // The file has no vga, sound or mouse line, so those getters report defaults.
        Files.write(f.toPath(), ("romimage: file=/x/my.bin\ncpu: count=2, model=p3_katmai\n"
                + "pci: enabled=1, slot1=ne2k\nne2k: mac=b0:c4:20:00:00:01\nclock: sync=realtime\n").getBytes());
        LbochsConfig c = new LbochsConfig(RuntimeEnvironment.getApplication(), f.getPath());
        assertEquals("VGA Simple", c.getVideoCard());
        assertEquals("NE2000 PCI", c.getNetworkCard());
        assertEquals("NONE", c.getSoundCard());
        assertEquals("realtime", c.getClockSync());
        // A romimage outside the known list is shown as CUSTOM with its file name.
        assertEquals("CUSTOM (my.bin)", c.getBiosName());
        assertEquals("VGA", c.listBiosImages(new HashMap<String, String>(), true));
        assertEquals(16, c.getCpuQuantum());
        assertEquals(0, c.getCpuModels("486").length);
        // The written cpu line keeps only count=2, so the old model value is dropped.
        c.setCpu("586", "ryzen");
        c.setMouseType("PS/2 Wheel");
        c.setFlag("ipsperc", true);
        new VideoCardEdit(c, "Voodoo Banshee").apply();
        assertEquals("Voodoo Banshee", c.getVideoCard());
        try {
            // An invalid memory value throws IOException and leaves the file as it was.
            new MemoryEdit(c, "lots").apply();
            fail();
        }
        catch (IOException expected) {
        }
        // The mouse, display_library and vga lines are appended at the end in the order they were
        // set, and the other lines are kept.
        assertEquals("romimage: file=/x/my.bin\ncpu: count=2\npci: enabled=1, slot1=ne2k\n"
                + "ne2k: mac=b0:c4:20:00:00:01\nclock: sync=realtime\nmouse: type=imps2\n"
                + "display_library: sdl2, options=ipsperc\nvga: extension=voodoo\n",
                new String(Files.readAllBytes(f.toPath())));
    }
}
