/*
 * Serial port settings dialog built on the shared ports dialog. It replaces free text entry with a
 * list of Bochs modes for the "mode" option only.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.ui.ChoiceDialog;
import app.ui.KeyValueDialog;

import java.util.Map;

/** Serial ports (plugin_ctrl serial, com1..com4); a port's mode is chosen from Bochs' modes. */
public class SerialPortsDialog extends PortsDialog {

    /**
     * Offered in this order by the mode chooser.
     */
    static final String[] MODES = {"null", "file", "term", "raw", "mouse",
            "socket-client", "socket-server", "pipe-client", "pipe-server"};

    public SerialPortsDialog(Lbochs emulator, Context context, Map<String, Boolean> enabled,
                             Map<String, Map<String, String>> ports) {
        super(emulator, context, "serial", ports);
    }

    @Override
    void editOption(final KeyValueDialog dialog, final String key, String value) {
        // Any option other than "mode" keeps the free text input.
        if (!key.equals("mode")) {
            super.editOption(dialog, key, value);
            return;
        }
        ChoiceDialog modes = new ChoiceDialog(getContext()) {
            @Override
            public void onChosen(String chosen) {
                dialog.setValue(key, chosen);
            }
        };
        // The port's current mode is passed so the chooser can mark it.
        modes.setChoices(MODES, value);
        modes.setTitle(key);
        modes.show();
    }
}
