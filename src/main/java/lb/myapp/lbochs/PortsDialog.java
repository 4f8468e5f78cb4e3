package lb.myapp.lbochs;

import android.content.Context;

import app.ui.CheckListDialog;
import app.ui.ConfigFile;
import app.ui.InputDialog;
import app.ui.KeyValueDialog;

import java.io.IOException;
import java.util.Map;

/**
 * The part the serial and parallel ports dialogs share: checking a port opens its options,
 * confirming writes the plugin and one `port: enabled=..., key=value, ...` line per port.
 */
abstract class PortsDialog extends CheckListDialog {

    final Lbochs emulator;
    final String plugin;
    final Map<String, Map<String, String>> ports;

    PortsDialog(Lbochs emulator, Context context, String plugin, Map<String, Map<String, String>> ports) {
        super(context);
        this.emulator = emulator;
        this.plugin = plugin;
        this.ports = ports;
    }

    /** "enabled=1|0" followed by the entries with a value (quoted if it holds blanks, commas or "#"). */
    static String line(boolean enabled, Map<String, String> values) {
        StringBuilder b = new StringBuilder(enabled ? "enabled=1" : "enabled=0");
        for (Map.Entry<String, String> e : values.entrySet())
            if (e.getValue() != null && e.getValue().length() > 0)
                b.append(", ").append(e.getKey()).append('=')
                        .append(ConfigFile.quote(e.getValue()));
        return b.toString();
    }

    /** Edits one option of a port: a text input (may be left empty). */
    void editOption(final KeyValueDialog dialog, final String key, String value) {
        InputDialog input = new InputDialog(getContext(), value) {
            @Override
            public void onEntered(String entered) {
                dialog.setValue(key, entered);
            }
        };
        input.setInputOptions(false, true);
        input.setTitle(key);
        input.show();
    }

    @Override
    public void onItemChanged(String key, boolean value) {
        if (!value || !ports.containsKey(key))
            return;
        KeyValueDialog dialog = new KeyValueDialog(getContext()) {
            @Override
            public void onItemClick(String k, String v) {
                editOption(this, k, v);
            }
        };
        dialog.setValues(ports.get(key));
        dialog.setTitle(key);
        dialog.setIcon(R.drawable.port);
        dialog.show();
    }

    @Override
    public void onConfirmed(Map<String, Boolean> result) {
        emulator.config.setPlugin(plugin, result.get("ENABLED"));
        String after = null;
        try {
            for (String port : ports.keySet()) {
                emulator.config.ini.setLine(port, line(result.get(port), ports.get(port)), after);
                after = port;
            }
        }
        catch (IOException e) {
            emulator.config.logError(e.getMessage());
        }
        emulator.configChanged = true;
    }
}
