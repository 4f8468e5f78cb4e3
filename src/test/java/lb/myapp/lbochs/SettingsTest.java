/*
 * Drives each .bxrc setting through the menu and its dialog. It asserts on substrings of the file
 * text re-read after each step, on `configChanged`, and for some settings on parameters read
 * through `JavaInterfaceLbochs`. `refuse` requires a rejected input to leave the file
 * byte-identical. `checked` returns the current choice of the latest single-choice list. `slide`
 * checks the slider's starting position before moving it. `put` edits the file on disk behind the
 * app to test how the app handles the text it finds.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Test;

/** Settings that edit the .bxrc, chosen in the menu and answered in their dialogs. */
public class SettingsTest extends LbochsTest {

    /** Opens Settings > Configuration, or its PC Hardware > sub level. */
    private void open(String sub) {
        // An empty string stays at Configuration's top level; any other name opens that submenu of
        // PC Hardware.
        if (sub.isEmpty())
            menu("Settings", "Configuration");
        else
            menu("Settings", "Configuration", "PC Hardware", sub);
    }

    private void has(String... parts) {
        // The failure message carries the whole file text so a mismatch shows what was written.
        for (String part : parts)
            assertTrue(part + " in\n" + bxrc(), bxrc().contains(part));
    }

    private void put(String from, String to) throws Exception {
        // Replaces every occurrence of `from`, not only the first.
        Files.write(new File(app.configPath).toPath(), bxrc().replace(from, to).getBytes());
    }

    /** Enters a refused answer: told, the file unchanged. */
    private void refuse(String text, String told) {
        String before = bxrc();
        enter(text);
        // The toast text is the failure message; only its start has to match, so a message can go
        // on with a range or detail.
        assertTrue(toast(), toast().startsWith(told));
        assertEquals(before, bxrc());
    }

    private static String checked() {
        ListView list = alert().getListView();
        // Text of the checked row, for example "realtime & rtcsync" or "CUSTOM (MY.ROM)".
        return list.getAdapter().getItem(list.getCheckedItemPosition()).toString();
    }

    private static SeekBar bar(View view) {
        if (view instanceof SeekBar)
            return (SeekBar) view;
        // Same depth-first search as `edit`, for the first `SeekBar`.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (bar(((ViewGroup) view).getChildAt(i)) != null)
                return bar(((ViewGroup) view).getChildAt(i));
        return null;
    }

    /** Moves the latest slider from its start (checked) to progress and presses OK. */
    private static void slide(int start, int progress) {
        SeekBar bar = bar(alert().getWindow().getDecorView());
        // Asserting the start position checks that the stored value maps back to the slider
        // position it was saved from.
        assertEquals(start, bar.getProgress());
        bar.setProgress(progress);
        ok(alert());
    }

    @Test
    public void cpuIps() {
        start();
        open("");
        click("CPU IPS");
        // The field opens with 50; rejected entries leave the file unchanged, and 100 is written
        // as "ips=100M,".
        assertEquals("50", edit(alert().getWindow().getDecorView()).getText().toString());
        refuse("", "Value is empty");
        refuse("5x", "Not a number");
        enter("100");
        has("ips=100M,");
        assertTrue(app.configChanged);
    }

    @Test
    public void clockSyncAndCorrection() throws Exception {
        start();
        open("");
        click("Clock Sync");
        assertEquals("realtime & rtcsync", checked());
        choose("slowdown");
        has("clock: sync=slowdown, time0=local\n");
        // With `sync=none` forced into the file, the next start rewrites the clock line as
        // realtime with `rtc_sync=1`.
        put("sync=slowdown", "sync=none");
        restart();
        has("clock: sync=realtime, time0=local, rtc_sync=1\n");
    }

    @Test
    public void bootDateTime() {
        start();
        menu("Settings", "Configuration", "...", "Boot Date/Time");
        choose("utc");
        has("time0=utc");
        menu("Settings", "Configuration", "...", "Boot Date/Time");
        choose("CUSTOM");
        DatePickerDialog date = (DatePickerDialog) dialog();
        date.updateDate(2001, 0, 2);
        ok(date);
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(13, 45);
        ok(time);
        // `time0` holds epoch seconds for the picked date and time in the default zone, here the
        // calendar value for 2 Jan 2001 13:45 divided by 1000. Reopening shows that moment as the
        // checked row.
        has("time0=" + new GregorianCalendar(2001, 0, 2, 13, 45).getTimeInMillis() / 1000 + ",");
        menu("Settings", "Configuration", "...", "Boot Date/Time");
        assertEquals("Tue Jan 02 13:45:00 2001", checked());
    }

    @Test
    public void ram() {
        start();
        open("");
        click("RAM");
        // 0 and 4097 get the range message; 512 is written as both guest and host memory.
        refuse("0", "Value must be between 1 and ");
        refuse("4097", "Value must be between 1 and ");
        enter("512");
        has("memory: guest=512, host=512\n");
        assertTrue(app.configChanged);
    }

    @Test
    public void bootSequence() {
        start();
        menu("Settings", "Drives", "Boot Sequence");
        // Row 2 starts checked. After choosing cdrom, then disk, and pressing OK, the file must
        // hold the exact line "boot: cdrom".
        assertTrue(alert().getListView().isItemChecked(2));
        choose("cdrom");
        choose("disk");
        ok(alert());
        has("boot: cdrom\n");
    }

    @Test
    public void toggles() {
        start();
        // Each row gives the menu level (empty for top), the item title, then one or more
        // substrings expected after one toggle. Every row must set `configChanged` and flip the
        // item's checked state when reopened.
        String[][] rows = {{"", "GUI Thread", "sdl2, options=gui_mt"},
            {"CPU", "Limit CPUID=2", "cpuid_limit_winnt=1"},
            {"Video", "Vga Freq Realtime", "realtime=0"},
            {"Video", "PCI Connected", "i440fx\n"},
            {"Video", "Voodoo 3D Accel.", "i440fx, slot1=voodoo\nvoodoo: enabled=1, model=voodoo1\n", "voodoo=1\n"},
            {"Sound", "Speaker Enabled", "speaker=0,"},
            {"Network", "Host Network (internet)", "ethmod=slirp"},
            {"Ports", "Unmapped (APM shutdown, ...)", "usb_uhci=1, voodoo=1\n"}};
        for (String[] row : rows) {
            app.configChanged = false;
            open(row[0]);
            boolean was = item(row[1]).checked;
            click(row[1]);
            for (int i = 2; i < row.length; i++)
                has(row[i]);
            assertTrue(app.configChanged);
            open(row[0]);
            assertEquals(row[1], !was, item(row[1]).checked);
        }
        // Turning the speaker off changes the `speaker=` flag elsewhere and must not add a
        // `speaker:` line.
        assertFalse(bxrc().contains("speaker:"));
    }

    @Test
    public void cpuLevel() {
        start();
        open("CPU");
        click("CPU Level");
        // Choosing 586 writes the pentium model, stores `cpu=586` in settings, and warns that it
        // applies on the next start.
        assertEquals("686", checked());
        choose("586");
        has("model=pentium,");
        assertEquals("586", app.settings.properties.getProperty("cpu"));
        assertEquals("CPU will be a 586 on next app start.", toast());
    }

    @Test
    public void cpuModelAndQuantum() {
        start();
        open("CPU");
        // Quantum is missing until a model is picked. Slider position 7 writes "quantum=8", and
        // moving back to 15 removes `quantum` from the file.
        assertNull(item("Quantum"));
        click("CPU Model");
        assertEquals("p3_katmai", checked());
        choose("core_duo");
        has("model=core_duo_t2400_yonah,");
        click("Quantum");
        slide(15, 7);
        has("ips=50000000, quantum=8,");
        click("Quantum");
        slide(7, 15);
        assertFalse(bxrc().contains("quantum"));
    }

    @Test
    public void bios() throws Exception {
        start();
        // An empty MY.ROM in `workingDir` makes CUSTOM offer it; it is written by bare name and
        // shown as "CUSTOM (MY.ROM)".
        new File(app.workingDir, "MY.ROM").createNewFile();
        open("BIOS");
        click("BIOS");
        assertEquals("BOCHS BIOS", checked());
        choose("SEABIOS");
        has("romimage: file=" + new File(app.getFilesDir(), "bios.bin-1.13.0") + "\n");
        click("BIOS (Video)");
        assertEquals("SVGA CIRRUS", checked());
        choose("CUSTOM");
        choose("MY.ROM");
        has("vgaromimage: file=MY.ROM\n");
        click("BIOS (Video)");
        assertEquals("CUSTOM (MY.ROM)", checked());
    }

    @Test
    public void mouseType() throws Exception {
        start();
        open("...");
        click("Mouse Type");
        assertEquals("PS/2", checked());
        choose("Serial Wheel");
        has("mouse: type=serial_wheel\n");
        // Once the file says `serial=0`, the mouse type list is expected to offer only two
        // entries.
        put("serial=1", "serial=0");
        click("Mouse Type");
        assertEquals(2, alert().getListView().getCount());
    }

    @Test
    public void videoCard() {
        start();
        open("Video");
        click("Video Card");
        assertEquals("Cirrus CL5446", checked());
        choose("VESA VBE");
        has("vga: extension=vbe,", "slot1=pcivga",
                "vgaromimage: file=" + new File(app.getFilesDir(), "VGABIOS-lgpl-latest") + "\n");
        assertTrue(item("PCI Connected").checked);
        assertTrue(app.configChanged);
    }

    @Test
    public void vgaUpdateFreq() {
        start();
        open("Video");
        click("Vga Update Freq");
        // Moving from 5 to 25 writes "update_freq=30," and sets the VGA update parameter to 30.
        slide(5, 25);
        has("update_freq=30,");
        assertEquals(30, JavaInterfaceLbochs.getParamNum("display.vga_update_frequency"));
    }

    @Test
    public void soundCard() {
        start();
        open("Sound");
        click("Sound Card");
        assertEquals("Sound Blaster 16", checked());
        choose("AudioPCI");
        has("sb16: enabled=0,", "slot2=es1370", "es1370: enabled=1");
        // Switching to AudioPCI disables the SB16 and hides the DMA Timer item.
        assertNull(item("DMA Timer"));
    }

    @Test
    public void dmaTimer() {
        start();
        open("Sound");
        click("DMA Timer");
        // Moving from 2 to 3 writes "dmatimer=1000K", and the parameter reads 1000000.
        slide(2, 3);
        has("dmatimer=1000K");
        assertEquals(1000000, JavaInterfaceLbochs.getParamNum("sound.sb16.dmatimer"));
    }

    @Test
    public void networkCard() {
        start();
        open("Network");
        click("Network Card");
        assertEquals("NE2000 ISA", checked());
        choose("E1000");
        has("ne2k: enabled=0,", "slot2=e1000", "e1000: enabled=1");
        // With E1000 chosen, the Host Network toggle writes `ethmod=slirp` onto the e1000 line.
        click("Host Network (internet)");
        has("e1000: enabled=1, ethmod=slirp");
    }

    @Test
    public void voodooModel() {
        start();
        open("Video");
        // Voodoo is enabled first so that Voodoo Model is offered.
        click("Voodoo 3D Accel.");
        click("Voodoo Model");
        assertEquals("voodoo1", checked());
        choose("voodoo2");
        has("voodoo: enabled=1, model=voodoo2\n");
    }
}
