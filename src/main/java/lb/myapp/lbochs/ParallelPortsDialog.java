package lb.myapp.lbochs;

import android.content.Context;

import java.util.Map;

/** Parallel ports (plugin_ctrl parallel, parport1..2); a port's output file is typed in. */
public class ParallelPortsDialog extends PortsDialog {

    public ParallelPortsDialog(Lbochs emulator, Context context, Map<String, Boolean> enabled,
                               Map<String, Map<String, String>> ports) {
        super(emulator, context, "parallel", ports);
    }
}
