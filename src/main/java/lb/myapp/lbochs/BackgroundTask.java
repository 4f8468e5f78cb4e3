package lb.myapp.lbochs;

/**
 * Runs a disk tool (args[0], the filter) in the folder cwd, then closes the progress dialog and
 * tells the result.
 */
public class BackgroundTask extends Thread {

    private final Lbochs activity;
    private final String filter;
    private final String[] args;
    private final String cwd;

    public BackgroundTask(Lbochs activity, String filter, String[] args, String cwd) {
        this.activity = activity;
        this.filter = filter;
        this.args = args;
        this.cwd = cwd;
    }

    @Override
    public void run() {
        final int rc = JavaInterfaceLbochs.runTool(args, cwd);
        final String output = JavaInterfaceLbochs.lastToolOutput;
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.progressDialog.dismiss();
                activity.notifier.showMessage(rc == 0 ? "Done"
                        : filter + " failed (" + rc + "):\n" + (output == null ? "" : output.trim()), true);
            }
        });
    }
}
