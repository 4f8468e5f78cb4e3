/*
 * Edits the usb_uhci plugin switch and the ports on the usb_uhci line. Checking usb_uhci opens a
 * list of ports from fields. Clicking a port holding a disk or CD-ROM opens that device's dialog
 * at once; any other port first offers DEVICES. setDevice changes fields and options in place, and
 * onConfirmed merges them with cfg into one line, in cfg's key order.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.ui.CheckListDialog;
import app.ui.ChoiceDialog;
import app.ui.KeyValueDialog;
import app.ui.disk.CdromConfig;
import app.ui.disk.HardDiskConfig;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * USB ports (plugin_ctrl usb_uhci and the usb_uhci line): checking usb_uhci lists its ports; a port
 * holding a disk or CD-ROM opens its dialog, another one first offers the device kinds.
 */
public class UsbPortsDialog extends CheckListDialog {

    /**
     * Shown in this order when a port's device is chosen.
     */
    static final String[] DEVICES = {"none", "mouse", "tablet", "keypad", "keyboard", "hub", "disk", "cdrom"};

    final Lbochs emulator;
    /**
     * cfg holds the current usb_uhci line, fields maps port keys to device values, and options
     * holds the optionsN entries; the latter two are changed by the dialogs and read back when
     * confirming.
     */
    final Map<String, String> cfg, fields, options;

    public UsbPortsDialog(Lbochs emulator, Context context, Map<String, Boolean> global,
                          Map<String, String> cfg, Map<String, String> fields, Map<String, String> options) {
        super(context);
        this.emulator = emulator;
        this.cfg = cfg;
        this.fields = fields;
        this.options = options;
    }

    @Override
    public void onItemChanged(String key, boolean value) {
        // Unchecking, or checking anything other than usb_uhci, opens nothing.
        if (!value || !key.equals("usb_uhci"))
            return;
        KeyValueDialog ports = new KeyValueDialog(getContext()) {
            @Override
            public void onItemClick(final String port, String device) {
                final KeyValueDialog parent = this;
                // The kind is the text before the first colon, so "disk:usb.img" gives "disk" and
                // "mouse" gives "mouse"; a null or empty value counts as "none".
                String kind = device == null || device.isEmpty() ? "none" : device.split(":")[0];
                // Disk and CD-ROM skip the kind chooser so their existing settings can be edited
                // directly.
                if (kind.equals("disk") || kind.equals("cdrom")) {
                    setDevice(parent, port, kind);
                    return;
                }
                ChoiceDialog kinds = new ChoiceDialog(getContext()) {
                    @Override
                    public void onChosen(String chosen) {
                        setDevice(parent, port, chosen);
                    }
                };
                kinds.setChoices(DEVICES, kind);
                kinds.setTitle(port);
                kinds.show();
            }
        };
        ports.setValues(fields);
        ports.setTitle("usb_uhci");
        ports.setIcon(R.drawable.usbport);
        ports.show();
    }

    /** A disk or CD-ROM opens its dialog; another kind is set at once ("none" empties the port). */
    void setDevice(KeyValueDialog ports, String port, String kind) {
        // The port number follows the first four characters, so "port1" gives "1" and selects
        // "options1".
        String n = port.substring(4);
        if (kind.equals("disk"))
            new HardDiskConfig(emulator, fields, options, n, ports);
        else if (kind.equals("cdrom"))
            new CdromConfig(emulator, fields, n, ports);
        else {
            // Emptying a port also drops its options, so they are not written for a vacant port.
            if (kind.equals("none"))
                options.remove("options" + n);
            // "none" is stored as an empty value, which PortsDialog.line leaves out of the written
            // line.
            ports.setValue(port, kind.equals("none") ? "" : kind);
        }
    }

    @Override
    public void onConfirmed(Map<String, Boolean> result) {
        emulator.config.setPlugin("usb_uhci", result.get("ENABLED"));
        // With usb_uhci absent from the result, only the plugin setting is written.
        if (result.containsKey("usb_uhci")) {
            // Each port followed by its options; other keys kept where they were
            Map<String, String> line = new LinkedHashMap<String, String>();
            // Walking cfg keeps the line's key order. For example, cfg {port1, options1, port2}
            // with both ports in fields yields port1, options1, port2, options2.
            for (String k : cfg.keySet()) {
                if (fields.containsKey(k)) {
                    line.put(k, fields.get(k));
                    line.put("options" + k.substring(4), options.get("options" + k.substring(4)));
                }
                else if (!(k.startsWith("options") && fields.containsKey("port" + k.substring(7))))
                    line.put(k, cfg.get(k));
            }
            try {
                emulator.config.ini.setLine("usb_uhci", PortsDialog.line(result.get("usb_uhci"), line), null);
            }
            catch (IOException e) {
                emulator.config.logError(e.getMessage());
            }
        }
        // Set whether or not the line was rewritten.
        emulator.configChanged = true;
    }
}
