/*
 * Walks Settings > Configuration > PC Hardware > Ports to each port dialog, edits entries through
 * nested list and text dialogs, and checks the lines written to the .bxrc and the options parsed
 * into `app.config`. The USB tests also open the hard disk and CD-ROM editors, both from the port
 * list and built directly on a plain map. They check the port spec each disk type produces and
 * that reopening restores the saved path and type. They also check that a missing file or
 * incomplete geometry leaves the map as it was.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import app.ui.KeyValueDialog;
import app.ui.disk.CdromConfig;
import app.ui.disk.HardDiskConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Ports menu: serial, parallel and USB ports, and the USB disk and CD-ROM dialogs' rules. */
public class PortsTest extends LbochsTest {

    AlertDialog open(String item) {
        menu("Settings", "Configuration", "PC Hardware", "Ports", item);
        return alert();
    }

    /**
     * Returns the row's text as the list shows it, for example "port1: disk:LBOCHS.HD".
     */
    static String row(AlertDialog d, int i) {
        return d.getListView().getAdapter().getItem(i).toString();
    }

    static void press(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    static EditText field(Dialog d, int id) {
        return (EditText) d.findViewById(id);
    }

    @Test
    public void serialPorts() {
        start();
        AlertDialog d = open("Serial Ports");
        ListView l = d.getListView();
        // Five rows; only row 1 starts checked. Tapping row 2 opens its own key/value dialog,
        // which becomes the latest alert.
        assertEquals(5, l.getCount());
        assertTrue(l.isItemChecked(1));
        assertFalse(l.isItemChecked(2));
        tap(l, 2);
        AlertDialog k = alert();
        // Row 0 picks the mode from a list and row 1 takes the device path; the space in the name
        // is expected to come out quoted in the written line.
        tap(k.getListView(), 0);
        choose("file");
        tap(k.getListView(), 1);
        enter("com 2.txt");
        // The inner dialog is confirmed before the outer one, and the file is checked only after
        // both are confirmed.
        ok(k);
        ok(d);
        assertTrue(bxrc().contains("com2: enabled=1, mode=file, dev=\"com 2.txt\"\n"));
        assertEquals("com 2.txt", app.config.getOptions("com2").get("dev"));
    }

    @Test
    public void parallelPorts() {
        start();
        AlertDialog d = open("Parallel Ports");
        assertTrue(d.getListView().isItemChecked(1));
        // Tapping row 1 unchecks it, so the first parallel port is written with `enabled=0`;
        // tapping row 2 opens the second port's editor.
        tap(d.getListView(), 1);
        tap(d.getListView(), 2);
        AlertDialog k = alert();
        tap(k.getListView(), 0);
        enter("lpt2.out");
        ok(k);
        ok(d);
        assertTrue(bxrc().contains("parport1: enabled=0, file=parport.out\nparport2: enabled=1, file=lpt2.out\n"));
    }

    @Test
    public void usbPorts() throws Exception {
        start();
        // The USB Ports item is expected to be missing while the cpu setting is 486 and present
        // once it is 586.
        app.settings.put("cpu", "486");
        menu("Settings", "Configuration", "PC Hardware", "Ports");
        assertNull(item("USB Ports"));
        app.settings.put("cpu", "586");
        // `usb` returns the outer dialog, and the port list it opened is then the latest alert.
        AlertDialog d = usb(), ports = alert();
        tap(ports.getListView(), 0);
        choose("disk");
        Dialog hd = dialog();
        // Idling lets the hard disk dialog finish showing before its fields are looked up.
        idle();
        field(hd, R.id.hdPath).setText("LBOCHS.HD");
        press(hd, R.id.hdFlat);
        press(hd, R.id.hdGeometry);
        AlertDialog g = alert();
        // Geometry rows 0, 1 and 2 get 20, 16 and 63, which come out as
        // `options1="cylinders=20,heads=16,spt=63"`.
        for (int i = 0; i < 3; i++) {
            tap(g.getListView(), i);
            enter(i == 0 ? "20" : i == 1 ? "16" : "63");
        }
        ok(g);
        press(hd, R.id.dialogOk);
        assertEquals("port1: disk:LBOCHS.HD", row(ports, 0));
        tap(ports.getListView(), 1);
        choose("cdrom");
        Dialog cd = dialog();
        idle();
        field(cd, R.id.cdromPath).setText("CDROM.ISO");
        press(cd, R.id.dialogOk);
        assertEquals("port2: cdrom:CDROM.ISO", row(ports, 1));
        ok(ports);
        ok(d);
        assertTrue(bxrc().contains("usb_uhci: enabled=1, port1=disk:LBOCHS.HD, "
                + "options1=\"cylinders=20,heads=16,spt=63\", port2=cdrom:CDROM.ISO\n"));
        assertEquals("cylinders=20,heads=16,spt=63", app.config.getOptions("usb_uhci").get("options1"));
        // Reopening the port list and tapping each port should restore the path, and for the disk
        // the flat type.
        usb();
        ports = alert();
        tap(ports.getListView(), 0);
        idle();
        hd = dialog();
        assertEquals("LBOCHS.HD", field(hd, R.id.hdPath).getText().toString());
        assertEquals(R.id.hdFlat, ((RadioGroup) hd.findViewById(R.id.hdType)).getCheckedRadioButtonId());
        hd.dismiss();
        tap(ports.getListView(), 1);
        idle();
        assertEquals("CDROM.ISO", field(dialog(), R.id.cdromPath).getText().toString());
        // The line is set directly with a mouse on port 1 and options1. Choosing "none" for port 1
        // then removes both `port1` and `options1` and keeps `port2=tablet`.
        app.config.ini.setLine("usb_uhci", "enabled=1, port1=mouse, options1=speed:low, port2=tablet", null);
        d = usb();
        ports = alert();
        tap(ports.getListView(), 0);
        choose("none");
        ok(ports);
        ok(d);
        assertTrue(bxrc().contains("usb_uhci: enabled=1, port2=tablet\n"));
    }

    /**
     * Row 1 starts checked, and after two taps the caller takes the latest alert as the port list.
     */
    AlertDialog usb() {
        AlertDialog d = open("USB Ports");
        assertTrue(d.getListView().isItemChecked(1));
        tap(d.getListView(), 1);
        tap(d.getListView(), 1);
        return d;
    }

    @Test
    public void usbDiskRules() {
        start();
        Map<String, String> ports = new HashMap<String, String>(), geometry = new HashMap<String, String>();
        // The editors write into `ports` under the key given here ("1" gives "port1"), with
        // `parent` wrapping the same map.
        KeyValueDialog parent = new KeyValueDialog(app);
        parent.setValues(ports);
        int[] ids = {R.id.hdFlat, R.id.hdGrowing, R.id.hdVmdk, R.id.hdVdi, R.id.hdVpc};
        // Parallel to `ids`: for example `ids[2]`, the VMDK button, must produce
        // "disk:vmware4:LBOCHS.HD".
        String[] specs = {"disk:", "disk:growing:", "disk:vmware4:", "disk:vbox:", "disk:vpc:"};
        Dialog hd = null;
        // Runs one pass more than there are types. From the second pass on, a fresh editor must
        // restore the previous pass's path and type. The last pass only checks this and breaks,
        // leaving that editor open for the error cases below.
        for (int i = 0; i <= ids.length; i++) {
            new HardDiskConfig(app, ports, geometry, "1", parent);
            idle();
            if (i > 0) {
                assertEquals("LBOCHS.HD", field(dialog(), R.id.hdPath).getText().toString());
                assertEquals(ids[i - 1], ((RadioGroup) dialog().findViewById(R.id.hdType)).getCheckedRadioButtonId());
            }
            if (i == ids.length)
                break;
            hd = dialog();
            field(hd, R.id.hdPath).setText("LBOCHS.HD");
            press(hd, ids[i]);
            press(hd, R.id.dialogOk);
            assertEquals(specs[i] + "LBOCHS.HD", ports.get("port1"));
        }
        hd = dialog();
        field(hd, R.id.hdPath).setText("NONE.HD");
        press(hd, R.id.dialogOk);
        // The message joins `app.workingDir` and the name directly, so `workingDir` is expected to
        // end with a separator.
        assertEquals("File does not exist:\n" + app.workingDir + "NONE.HD", toast());
        field(hd, R.id.hdPath).setText("LBOCHS.HD");
        press(hd, R.id.hdFlat);
        press(hd, R.id.hdGeometry);
        AlertDialog g = alert();
        tap(g.getListView(), 0);
        enter("20");
        ok(g);
        press(hd, R.id.dialogOk);
        // With only cylinders entered, OK is refused and the dialog stays open. The map keeps
        // "disk:vpc:LBOCHS.HD" from the loop's last pass, and no geometry is stored.
        assertEquals("Wrong disk geometry", toast());
        assertTrue(hd.isShowing());
        assertEquals("disk:vpc:LBOCHS.HD", ports.get("port1"));
        assertTrue(geometry.isEmpty());
        new CdromConfig(app, ports, "2", parent);
        idle();
        field(dialog(), R.id.cdromPath).setText("NONE.ISO");
        press(dialog(), R.id.dialogOk);
        assertEquals("File does not exist:\n" + app.workingDir + "NONE.ISO", toast());
        // A missing ISO is reported and `port2` is never set.
        assertNull(ports.get("port2"));
    }
}
