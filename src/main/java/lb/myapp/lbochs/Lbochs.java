/*
 * Hosts a native PC emulator inside an SDL-based Android activity. It resolves the configuration
 * file and working directory, installs bundled assets when the installer asks for it, loads saved
 * user settings, drops disk, floppy, CD and shared-folder entries whose files are unusable, and
 * hands the base activity its arguments and a CPU-specific native library. A set of boolean page
 * flags forms a small menu state machine: onMenuItemSelected sets one flag and keeps the menu
 * open, and onPrepareMenu rebuilds the item list for whichever flag is set. Most menu choices edit
 * config.ini and set configChanged, while some act at once through JavaInterfaceLbochs calls into
 * native code. Lifecycle overrides pause or resume the native side and run a keep-alive service
 * with a notification while the activity is stopped.
 */
package lb.myapp.lbochs;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import app.ui.AppMenu;
import app.ui.AssetInstaller;
import app.ui.BaseSDLActivity;
import app.ui.CheckListDialog;
import app.ui.ChoiceDialog;
import app.ui.ConfigEdit;
import app.ui.DateTimePicker;
import app.ui.DismissListener;
import app.ui.ExpiredDialogListener;
import app.ui.FileChooser;
import app.ui.InputDialog;
import app.ui.InstallErrorListener;
import app.ui.InternalErrorListener;
import app.ui.KeyValueDialog;
import app.ui.SliderDialog;
import app.ui.disk.BootDateTimeListener;
import app.ui.disk.CdromDialog;
import app.ui.disk.ConfigSelectedListener;
import app.ui.disk.ConvertDiskDialog;
import app.ui.disk.CreateDiskDialog;
import app.ui.disk.CreateFloppyDialog;
import app.ui.disk.ExitOnCancel;
import app.ui.disk.FloppyDialog;
import app.ui.disk.HardDiskDialog;
import app.ui.disk.LbochsConfig;
import app.ui.disk.MediaSelectedListener;
import app.ui.disk.MemoryEdit;
import app.ui.disk.SharedDiskConfig;
import app.ui.disk.ShortcutCreator;
import app.ui.disk.ShortcutDialog;
import app.ui.disk.VideoCardEdit;
import app.ui.keyboard.PcKeyboard;
import app.ui.keyboard.ShowKeyboardTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lb.myapp.JavaInterface;
import lb.myapp.SDLActivityExtItf;
import lb.myapp.ValidityItf;

import org.libsdl.app.SDLActivity;

/**
 * Most state is kept in public fields, and many dialogs and listeners below are built with this
 * activity as an argument. The lifecycle hooks overridden here (isFreshStart, checkInstall,
 * installAssets, initSession, handleCommand) read and write those fields.
 */
public class Lbochs extends BaseSDLActivity {

    public static final int NO_REQUEST = 0;

    /**
     * configPath is the active .bxrc file and configDir is its directory with a trailing slash.
     * workingDir is the base for relative media paths and stateFilePath. stateFilePath is
     * workingDir followed by appName; the Suspend item saves a checkpoint there, and getArguments
     * adds a restore from it when the path exists.
     */
    public String             configDir, configPath, defaultConfigPath, appName, workingDir, stateFilePath;
    public LbochsConfig       config;
    /**
     * launchedExternally and launchedAsShortcut come from intent extras only on a fresh create.
     * They switch the settings file, app name, CPU type and config path to values taken from the
     * intent. sessionStarted becomes true on native command 101 and gates rotation handling and
     * the pause work in onStop.
     */
    public boolean            sessionStarted, launchedExternally, launchedAsShortcut, notificationEnabled = true,
                              statusBarShown = true, oldConfigRenamed, speedUnlocked, ipsAvailable;
    /**
     * Created in onCreate. Its isFirstInstall, needsUpdate and abiChanged results drive
     * checkInstall, isFreshStart, the validity reset and the CPU ABI message at the end of
     * initSession.
     */
    public AssetInstaller     updater;
    /**
     * Re-created on the current thread each time a checkpoint or background-task progress dialog
     * is shown. Commands 110 and 112 post the dismissal of checkpointDialog through it.
     */
    public Handler            handler;
    /**
     * checkpointDialog is set when a checkpoint save or restore starts and cleared by the runnable
     * posted on command 110 or 112. onStop skips the paused notification while it is non-null,
     * unless the app runs in the background.
     */
    public ProgressDialog     progressDialog, checkpointDialog;
    /**
     * Lazily built cache for getNotificationIcon, so the intent bytes or icon file are decoded
     * only once per activity instance.
     */
    public Bitmap             notificationIcon;
    /**
     * Total device RAM in MiB from ActivityManager. It picks the guest RAM written on a fresh
     * install and disables Convert Hard Disk on devices with 1024 MiB or less.
     */
    public long               totalMemMb;
    /**
     * Stays ST unless native code reports multithreading support; then the end of initSession
     * copies the config's value. onDestroy checks for MT before deciding whether to resume native
     * code.
     */
    public ThreadMode         threadMode = ThreadMode.ST;
    /**
     * launchingEditor is set just before starting the config editor or help activity, so
     * shouldPauseOnStop returns false while it is in front. onStop clears it on the next stop.
     * shortcutSupported stays true on Android versions before O, where pinning is not queried.
     */
    public boolean            multiThreadSupported, shortcutSupported = true, launchingEditor;
    /**
     * keyboardVisible records whether the user last left the on-screen PC keyboard open, so
     * refreshInputMode can bring it back after a layout change. keepAliveRunning records that
     * onStop started the keep-alive service, so onStart or onDestroy stops it and clears the flag.
     */
    public boolean            keyboardVisible, keepAliveRunning;
    /**
     * Built in initSession. Every method that touches it (toggleKeyboard, refreshInputMode,
     * setRelativeMouse, the picture-in-picture handler) relies on that assignment having happened.
     */
    public PcKeyboard         pcKeyboard;

    // loaded system settings
    public boolean            pcKeyboardEnabled = true, qwertyWindowEnabled = true, fullKeypad, fixAr43 = true;
    /**
     * Like the fields just above, initSession replaces this default only when the settings file
     * holds the matching key (showIPS here).
     */
    public boolean            ipsShown = true;
    /**
     * When true, a short Back press toggles the keyboard and only a long press acts as Back;
     * onKeyDown, onKeyUp and onKeyLongPress implement this together.
     */
    public boolean            fastKeyboardLandscape;
    /**
     * SDL mixer volume from 0 to 128 in steps of 16. The Mixer Volume slider works in eighths, so
     * 128 shows as 8.
     */
    public int                mixerVolume = 128;

    /**
     * Package version, or "1.0" if the package lookup fails. It is passed to AssetInstaller and
     * shown in the About title.
     */
    public String versionName;

    /**
     * checkInstall sets both flags on a first install or an ABI change. installAssets then
     * extracts the BIOS archive and config template (firstRun) and reinstalls the sample media and
     * default config (restoreOnStart).
     */
    public boolean firstRun = false;
    public boolean restoreOnStart = false;

    // menu levels
    public boolean topMenu = false;
    /**
     * At most one page flag is true after a menu action: resetMenuFlags clears all of them before
     * one is set. onPrepareMenu tests them in a fixed order and falls through to the base menu
     * when none is set.
     */
    public boolean inputMenu = false;
    public boolean displayMenu = false;
    public boolean driveMenu = false;
    public boolean diskMenu = false;
    public boolean videoMenu = false;
    public boolean soundMenu = false;
    public boolean systemMenu = false;
    public boolean clockMenu = false;
    public boolean configMenu = false;
    public boolean hardwareMenu = false;
    public boolean inputDevicesMenu = false;
    public boolean runMenu = false;
    public boolean networkMenu = false;
    public boolean cpuMenu = false;
    public boolean biosMenu = false;
    public boolean portsMenu = false;

    /**
     * MT is the checked state of the GUI Thread item in the system page, and ST the unchecked one.
     */
    public enum ThreadMode {
        ST, MT
    }

    /**
     * Standalone launches share settings.dat. External or shortcut launches get one file per app
     * name, with each whitespace run replaced by an underscore, so "My  Game" uses
     * settings_My_Game.dat and each launched app keeps its own settings.
     */
    @Override
    public String getSettingsFileName() {
        return !(launchedExternally || launchedAsShortcut) ? "settings.dat" :
               "settings_" + getAppName().replaceAll("\\s+", "_") + ".dat";
    }

    /**
     * External and shortcut launches prefer the appName intent extra; the base class name is used
     * when that extra is absent or for a standalone launch.
     */
    @Override
    public String getAppName() {
        if (launchedExternally || launchedAsShortcut) {
            String name = getIntent().getStringExtra("appName");
            if (name != null)
                return name;
        }
        return super.getAppName();
    }

    /**
     * The native side is not paused when the user leaves for the config editor or while a dialog
     * is open, so returning to those does not interrupt the running session.
     */
    @Override
    public boolean shouldPauseOnStop() {
        return !launchingEditor && !activeDialog.isOpen;
    }

    /**
     * An external launch with resetConfig deletes this app's settings file and still reports a
     * non-fresh start. Otherwise only a first install counts as fresh; later updates do not.
     */
    @Override
    public boolean isFreshStart() {
        if (launchedExternally && getIntent().getBooleanExtra("resetConfig", false)) {
            // Reset launch config: delete the settings file
            File settingsFile = new File(settings.filePath);
            if (settingsFile.exists())
                settingsFile.delete();
            return false;
        }
        if (updater.isFirstInstall())
            return true;
        return false;
    }

    /**
     * Returns whether assets must be installed. A first install or ABI change returns true and
     * sets firstRun and restoreOnStart. A version update alone returns true without those flags,
     * so installAssets then only refreshes the source archive. An exception is logged, shown to
     * the user and treated as nothing to install.
     */
    @Override
    public boolean checkInstall() {
        try {
            if (!updater.isFirstInstall()) {
                if (!updater.abiChanged) {
                    if (updater.needsUpdate())
                        return true;
                    return false;
                }
            }
            // Reached on a first install, or on an ABI change even when the installed version is
            // current.
            firstRun = true;
            restoreOnStart = true;
            return true;
        }
        catch (Exception e) {
            Log.e(getClass().getSimpleName(), "ERROR ", e);
            notifier.showErrorMessage(e.getMessage());
            return false;
        }
    }

    @Override
    public void installAssets() throws IOException {
        // Only on first run: the BIOS archive and config template go into internal files, and
        // config.cfg is pointed at the default config so getConfigPath finds it on the next read.
        if (firstRun) {
            String[] files = {"bios.zip", "bxrc.txt"};
            updater.targetDir = updater.context.getFilesDir().getAbsolutePath();
            for (int index = 0; index < files.length; index++) {
                updater.extractFile(files[index]);
            }
            writeConfigPath(defaultConfigPath);
        }
        // The source archive is reinstalled on every install pass, including a plain version
        // update.
        updater.installFiles(new String[]{"bochs_src.tgz"});
        if (restoreOnStart) {
            updater.installFiles(new String[]{"FREEDOS.FD", "CDROM.ISO"});
            // The installer's flags are changed between calls, so order matters. The first media
            // pair installs before overwriteExisting is cleared, the disk images after it is
            // cleared, and lbochs.bxrc only after renameExisting is set.
            updater.overwriteExisting = false;
            updater.installFiles(new String[]{"LBOCHS.HD", "DISKFAT"});
            String cfgPath = updater.context.getExternalFilesDir(null).getAbsolutePath() + "/lbochs.bxrc";
            // plainPath strips a trailing .zip. With the fixed lbochs.bxrc name nothing is
            // stripped, so oldConfigRenamed is true whenever a config already exists at the
            // default path before the install. initSession later shows a toast for it.
            String plainPath = cfgPath.endsWith(".zip") ? cfgPath.substring(0, cfgPath.lastIndexOf(".zip")) : cfgPath;
            oldConfigRenamed = new File(plainPath).exists();
            updater.renameExisting = true;
            updater.installFiles(new String[]{"lbochs.bxrc"});
            // Guest RAM depends on host memory
            String ram = totalMemMb > 2048L ? "256" : totalMemMb > 1024L ? "128" : "64";
            try {
                new MemoryEdit(config, ram).apply();
            }
            catch (Exception e) {
                config.logError(e.getMessage());
            }
        }
    }

    /**
     * Entering and leaving full screen both call the same toggle, and only while the status bar is
     * shown. The pair therefore flips the bar off and back on, leaving the starting state.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onFullScreenEnter() {
        if (statusBarShown)
            JavaInterfaceLbochs.toggleScreen();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onFullScreenExit() {
        if (statusBarShown)
            JavaInterfaceLbochs.toggleScreen();
    }

    @Override
    public void initSession() {
        super.initSession();
        // The three paths are read in this order because getWorkingDir falls back to getConfigDir,
        // and getConfigDir reads the stored config path again.
        configPath = getConfigPath();
        configDir = getConfigDir();
        workingDir = getWorkingDir();
        File configFile = new File(configPath);
        // A stored path whose file is gone is shown as an error and replaced by the default path
        // in both the field and config.cfg. The directories are then recomputed from the new path.
        if (!configFile.exists()) {
            notifier.showError("Config file " + configPath + " not found!", null);
            writeConfigPath(configPath = defaultConfigPath);
            configDir = getConfigDir();
            workingDir = getWorkingDir();
        }
        // onCreate already built config on the default path. It is rebuilt only when a different
        // file is active, so every later config call in this method works on the chosen file.
        if (!defaultConfigPath.equals(configPath)) {
            config = new LbochsConfig(this, configPath);
        }
        String val;
        // Settings are loaded lazily: the file is read only while properties is still null. Each
        // key read below leaves the field's default when the key is absent.
        if (settings.properties == null)
            settings.load();
        if ((val = settings.properties.getProperty("useQwerty")) != null)
            pcKeyboardEnabled = Boolean.parseBoolean(val);
        if (settings.properties == null)
            settings.load();
        if ((val = settings.properties.getProperty("useQwertyWindow")) != null)
            qwertyWindowEnabled = Boolean.parseBoolean(val);
        if (settings.properties == null)
            settings.load();
        if ((val = settings.properties.getProperty("fullKeypad")) != null)
            fullKeypad = Boolean.parseBoolean(val);
        if (settings.properties == null)
            settings.load();
        if ((val = settings.properties.getProperty("showSB")) != null)
            statusBarShown = Boolean.parseBoolean(val);
        if (settings.properties == null)
            settings.load();
        if ((val = settings.properties.getProperty("showIPS")) != null)
            ipsShown = Boolean.parseBoolean(val);
        if (settings.properties == null)
            settings.load();
        if ((val = settings.properties.getProperty("useNotification")) != null)
            notificationEnabled = Boolean.parseBoolean(val);
        // Running in the background forces notifications on whatever the saved choice. The display
        // page also disables the notification item in this case.
        if (runInBackground)
            notificationEnabled = true;
        if (settings.properties == null)
            settings.load();
        if ((val = settings.properties.getProperty("fastKeybLand")) != null)
            fastKeyboardLandscape = Boolean.parseBoolean(val);
        if (settings.properties == null)
            settings.load();
        if ((val = settings.properties.getProperty("sdlMixerVolume")) != null)
            mixerVolume = Integer.parseInt(val);
        if (settings.properties == null)
            settings.load();
        if ((val = settings.properties.getProperty("sdlAudioBufferSize")) != null)
            Integer.parseInt(val);
        if (settings.properties == null)
            settings.load();
        if ((val = settings.properties.getProperty("fixAr43")) != null)
            fixAr43 = Boolean.parseBoolean(val);
        if (settings.properties == null)
            settings.load();
        // fittingType is forced to 3 only when no fittingType key was ever saved; a saved value is
        // left to the base class.
        if (settings.properties.getProperty("fittingType") == null)
            fittingType = 3;
        // threadMode is read from config at the end of this method only when native code reports
        // multithreading support.
        multiThreadSupported = JavaInterfaceLbochs.mtEnabled();
        // The validity helper receives the context and package manager before any of the checks
        // below call it.
        ValidityItf.setAppCtx(this, getPackageManager());

        // Apk and media validation
        String media = null;
        int checkMediaCRC32 = 0, checkMedia = 0;
        String checkJNI = null;
        boolean checkAll = false;
        // Only external launches can name a media file through vMedia. The name is looked up by
        // plain concatenation, relying on workingDir ending with a slash, as the config directory
        // and the working-directory chooser both ensure.
        if (launchedExternally) {
            media = getIntent().getStringExtra("vMedia");
            if (media != null) {
                String mediaPath = workingDir + media;
                boolean mediaFound;
                if (new File(mediaPath).exists()) {
                    boolean diskMatches = false;
                    // When the media is already the configured hard disk image, nothing changes.
                    // Otherwise, if a CD drive exists and getCdromImage reports an image with a
                    // different file name, the media is inserted as the CD. An empty CD drive is
                    // left as is.
                    if (config.hasDisk()) {
                        StringBuffer hdimagesb = new StringBuffer();
                        if (config.getDiskImage(hdimagesb, null, null)
                                && new File(hdimagesb.toString()).getName().equals(media))
                            diskMatches = true;
                    }
                    if (!diskMatches && config.hasCdrom()) {
                        StringBuffer cdimagesb = new StringBuffer();
                        if (config.getCdromImage(cdimagesb) && !new File(cdimagesb.toString()).getName().equals(media)) {
                            // Media is not the inserted CD: insert it
                            config.setCdrom(media, true);
                        }
                    }
                    mediaFound = true;
                }
                else {
                    // Media not found in the working directory: let the user select it
                    FileChooser chooser = new FileChooser(this, new File(workingDir), null);
                    chooser.fileIcon = getResources().getDrawable(R.drawable.disk);
                    chooser.fileFilter = media;
                    chooser.onFileSelected = new MediaSelectedListener(this, media);
                    // A selection is handled by MediaSelectedListener, and cancelling exits
                    // through ExitOnCancel. mediaFound stays false, so no validity checks are
                    // recorded on this pass.
                    chooser.onCancel = new ExitOnCancel(this);
                    chooser.open();
                    mediaFound = false;
                }
                if (mediaFound) {
                    // vMediaChecks must hold at least three comma-separated fields: two integers
                    // and a string. For example "12,34,abc" gives 12, 34 and "abc", and checkAll
                    // then passes them on to setMI.
                    String checks = getIntent().getStringExtra("vMediaChecks");
                    if (checks != null) {
                        String[] crcs = checks.split(",");
                        checkMediaCRC32 = Integer.parseInt(crcs[0]);
                        checkMedia = Integer.parseInt(crcs[1]);
                        checkJNI = crcs[2];
                        checkAll = true;
                    }
                }
            }
        }
        if (checkAll) {
            ValidityItf.setMI(media, checkMediaCRC32, checkMedia, checkJNI);
        }

        // Clock sync is normalized to one of the two values the Clock Sync dialog offers. Any
        // other value, including null, becomes realtime & rtcsync.
        String clockSync = config.getClockSync();
        if (!Arrays.asList(new String[]{"slowdown", "realtime & rtcsync"}).contains(clockSync))
            config.setClockSync("realtime & rtcsync");

        // A zero volume is kept but warned about. The volume, touch-mouse handling and 4:3 aspect
        // setting are then pushed to native code.
        if (mixerVolume == 0)
            Toast.makeText(notifier.context, "Warning: Audio Mixer Volume is 0", Toast.LENGTH_SHORT).show();
        JavaInterfaceLbochs.setSdlMixerVolume(mixerVolume);
        SDLActivityExtItf.setManageTouchMouseButtons(true);

        SDLActivityExtItf.setScreenAR43(fixAr43);

        // resD runs on a first install or update, before checkD and getD are read below.
        if (updater.isFirstInstall() || updater.needsUpdate())
            ValidityItf.resD();
        String expiryTitle = getAppName();
        // When checkD fails, a non-cancelable dialog shows the getD string and its Ok button goes
        // to ExpiredDialogListener. Otherwise a yyyy/MM/dd value falling within the next 30 days
        // produces a warning with the day count.
        if (!ValidityItf.checkD()) {
            String expiry = ValidityItf.getD();
            new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            new AlertDialog.Builder(this)
                .setTitle(expiryTitle)
                .setCancelable(false)
                .setMessage("This is an obsolete and unsupported version.\nApplication expired on " + expiry + ".")
                .setPositiveButton("Ok", new ExpiredDialogListener(this))
                .show();
        }
        else {
            String expiry = ValidityItf.getD();
            if (expiry.length() != 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                try {
                    Date expiryDate = format.parse(expiry);
                    Date now = new Date();
                    // DAYS.convert truncates toward zero. An expiry 9.5 days ahead gives 9 + 1 =
                    // 10. An expiry date whose midnight passed a few hours ago gives 0 + 1 = 1 and
                    // is still warned about. One more than a day past gives 0 or less and shows
                    // nothing.
                    long remainingDays = TimeUnit.DAYS.convert(expiryDate.getTime() - now.getTime(),
                            TimeUnit.MILLISECONDS) + 1L;
                    // An empty getD string skips this block, and an unparseable one is caught
                    // below and also shows no warning.
                    if (remainingDays > 0L && remainingDays <= 30L) {
                        new AlertDialog.Builder(this)
                            .setTitle(expiryTitle)
                            .setCancelable(false)
                            .setMessage("This is an obsolete and unsupported version.\nApplication will expire on "
                                    + expiry + ".\n(~" + remainingDays + " remaining days)")
                            .setPositiveButton("Ok", new DismissListener())
                            .show();
                    }
                }
                catch (ParseException ignored) {
                }
            }
        }
        String installTitle = getAppName();
        // When checkS fails, a non-cancelable error dialog is shown whose only button goes to
        // InstallErrorListener.
        if (!ValidityItf.checkS()) {
            new AlertDialog.Builder(this)
                .setTitle(installTitle)
                .setCancelable(false)
                .setMessage("Installation Error\nApplication can't start")
                .setPositiveButton("Ok", new InstallErrorListener(this))
                .show();
        }
        // Example: workingDir "/w/" and app name "Demo" give "/w/Demo". Suspend creates this path
        // as a directory and saves the checkpoint into it.
        stateFilePath = workingDir + appName;
        pcKeyboard = new PcKeyboard(this);
        // The session starts in absolute mouse mode with the pointer icon shown. setRelativeMouse
        // later changes the same three values together.
        relativeMouse = false;
        SDLActivity.getSurface().setPointerIcon(getSDLPointerIcon());
        pcKeyboard.pointerHidden = false;
        JavaInterface.setAppWorkDir(workingDir);

        // The checkM check runs only when external media checks were recorded above. Its failure
        // shows a non-cancelable error handled by InternalErrorListener.
        if (launchedExternally && checkAll) {
            String appName_ = getAppName();
            if (!ValidityItf.checkM())
                new AlertDialog.Builder(this)
                    .setTitle(appName_)
                    .setCancelable(false)
                    .setMessage("Application Internal Error\nApplication can't start")
                    .setPositiveButton("Ok", new InternalErrorListener(this))
                    .show();
        }

        // Check disks
        if (config.hasDisk()) {
            // A hard disk image that is missing or not writable is dropped from the config with a
            // toast. The exception is an image whose file name equals the externally supplied
            // media, which may still be waiting in the file chooser. The floppy and CD checks
            // below need only read access; the second disk and shared folder are checked without
            // the media exception.
            StringBuffer hdimagesb = new StringBuffer();
            if (config.getDiskImage(hdimagesb, null, null)) {
                File disk = new File(hdimagesb.toString());
                if (!disk.getName().equals(media) && (!disk.exists() || !disk.canWrite())) {
                    config.setDisk(null, null, null, false);
                    Toast.makeText(notifier.context, "Invalid disk - disabled", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Same rule as the first disk, but with no exception for externally supplied media.
        if (config.hasDisk2()) {
            StringBuffer hdimagesb = new StringBuffer();
            if (config.getDisk2Image(hdimagesb, null, null)) {
                File disk = new File(hdimagesb.toString());
                if (!disk.exists() || !disk.canWrite()) {
                    config.setDisk2(null, null, null, false);
                    Toast.makeText(notifier.context, "Invalid disk - disabled", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Floppy images need only read access. The file named by the external media is skipped, as
        // for the first disk.
        if (config.hasFloppy()) {
            StringBuffer flimagesb = new StringBuffer();
            if (config.getFloppyImage(flimagesb)) {
                File fddisk = new File(flimagesb.toString());
                if (!fddisk.getName().equals(media) && (!fddisk.exists() || !fddisk.canRead())) {
                    config.setFloppy(null, null, false, false);
                    Toast.makeText(notifier.context, "Invalid floppy - disabled", Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (config.hasCdrom()) {
            StringBuffer cdimagesb = new StringBuffer();
            if (config.getCdromImage(cdimagesb)) {
                File cdrom = new File(cdimagesb.toString());
                if (!cdrom.getName().equals(media) && (!cdrom.exists() || !cdrom.canRead())) {
                    config.setCdrom(null, false);
                    Toast.makeText(notifier.context, "Invalid CD - disabled", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The shared host directory must exist and be writable; otherwise the shared disk is
        // removed from the config.
        if (config.hasSharedDisk()) {
            StringBuffer shimagesb = new StringBuffer();
            if (config.getSharedDir(shimagesb, null)) {
                File shform = new File(shimagesb.toString());
                if (!shform.exists() || !shform.canWrite()) {
                    config.setSharedDir(null, null, false);
                    Toast.makeText(notifier.context, "Invalid shared disk - disabled", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // IPS display is available unless the display library hides it
        boolean showIps = true;
        try {
            String displayLibrary = config.ini.getLine("display_library");
            // A missing display_library line also hides the IPS items. A read error is logged and
            // leaves them available.
            if (displayLibrary == null || displayLibrary.contains("hideIPS"))
                showIps = false;
        }
        catch (Exception e) {
            config.logError(e.getMessage());
        }
        ipsAvailable = showIps;

        // After an ABI change the user is told which CPU ABI the install now targets.
        if (updater.abiChanged)
            notifier.showMessage(Build.CPU_ABI + " Target CPU", false);
        if (oldConfigRenamed)
            Toast.makeText(notifier.context, "Old config file renamed", Toast.LENGTH_SHORT).show();
        // The saved keypad choice is pushed to native code here. Thread mode comes from the config
        // only when multithreading is supported; otherwise it stays ST.
        JavaInterfaceLbochs.setDefaultKeypad(fullKeypad);
        if (multiThreadSupported)
            this.threadMode = config.getThreadMode();
    }

    /**
     * In fast keyboard mode a long Back press runs onBackPressed, the usual Back action. Every
     * other key, or Back with the mode off, goes to the base class.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (!fastKeyboardLandscape || keyCode != KeyEvent.KEYCODE_BACK)
            return super.onKeyLongPress(keyCode, event);
        // Long back button press
        onBackPressed();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A release that ends a long press was already handled by onKeyLongPress, so it is
        // consumed here and does not also toggle the keyboard.
        if ((event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) != 0)
            return true;
        // In fast keyboard mode a short Back release toggles the keyboard instead of going back.
        // When the PC keyboard is active and allowed, Back keeps its base behaviour.
        if (!fastKeyboardLandscape || keyCode != KeyEvent.KEYCODE_BACK || (isKeyboardAllowed() && isPcKeyboardActive()))
            return super.onKeyUp(keyCode, event);
        // Back button released: toggle keyboard
        toggleKeyboard();
        return true;
    }

    /**
     * startTracking lets Android deliver onKeyLongPress for this Back press. The interception
     * condition matches onKeyUp, so the down and up events are handled by the same side.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!fastKeyboardLandscape || keyCode != KeyEvent.KEYCODE_BACK || (isKeyboardAllowed() && isPcKeyboardActive()))
            return super.onKeyDown(keyCode, event);
        // Activate detection of long press
        event.startTracking();
        return true;
    }

    /**
     * Only in portrait does a multi-window change rebuild the input mode.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (!isLandscape()) {
            refreshInputMode();
        }
    }

    /**
     * Entering picture-in-picture hides the PC keyboard; leaving it does not re-show it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
                                              Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if(isInPictureInPictureMode) {
            pcKeyboard.hide();
        }
    }

    /**
     * Ignored until native command 101 marks the session started; afterwards every configuration
     * change rebuilds the input mode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!sessionStarted)
            return;
        refreshInputMode();
    }

    @Override
    public boolean hasKeypad() {
        return true;
    }

    @Override
    public boolean hasScreenshot() {
        return true;
    }

    /**
     * The keyboard is hidden and its layout rebuilt for the new orientation, then shown again. If
     * keyboardVisible is true it reappears after a 100 ms delay. If it is false and the keyboard
     * is allowed, syncLockKeys refreshes the lock-key states and shows it. Without the PC
     * keyboard, portrait mode asks the system soft keyboard to show for the focused view.
     */
    public final void refreshInputMode() {
        pcKeyboard.hide();
        pcKeyboard.updateLayout();
        if (isPcKeyboardActive()) {
            if (!keyboardVisible) {
                if (isKeyboardAllowed())
                    syncLockKeys();
            }
            else
                new Handler().postDelayed(new ShowKeyboardTask(pcKeyboard), 100L);
        }
        else {
            if (isKeyboardAllowed() && !isLandscape()) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(), 0);
            }
        }
    }

    @Override
    public boolean hasTouchMouse() {
        return true;
    }

    /**
     * The system keyboard is used exactly when the PC keyboard is not active for the current
     * orientation and screen size.
     */
    @Override
    public boolean usesSystemKeyboard() {
        return !isPcKeyboardActive();
    }

    @Override
    public boolean hasSoundMixer() {
        return true;
    }

    @Override
    public boolean hasJoystick() {
        return false;
    }

    /**
     * Updates the mode flag, the surface pointer icon and pcKeyboard.pointerHidden together, so
     * the pointer is hidden exactly in relative mode.
     */
    @Override
    public void setRelativeMouse(boolean enabled) {
        relativeMouse = enabled;
        SDLActivity.getSurface().setPointerIcon(getSDLPointerIcon());
        pcKeyboard.pointerHidden = enabled;
    }

    /**
     * Without the PC keyboard, the system soft keyboard is force-toggled. Otherwise the PC
     * keyboard is flipped according to its view visibility, and keyboardVisible records the user's
     * choice for refreshInputMode.
     */
    @Override
    public void toggleKeyboard() {
        if (!isPcKeyboardActive()) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            return;
        }
        if (pcKeyboard.view.getVisibility() == View.VISIBLE) {
            pcKeyboard.hide();
            keyboardVisible = false;
        }
        else {
            syncLockKeys();
            keyboardVisible = true;
        }
    }

    /**
     * In landscape the PC keyboard also needs the keyboard-window option and a screen of at least
     * 5 inches. A 4.7-inch phone in landscape therefore uses the system keyboard; in portrait only
     * pcKeyboardEnabled matters.
     */
    public boolean isPcKeyboardActive() {
        if (isLandscape()) {
            return pcKeyboardEnabled && qwertyWindowEnabled && screenInches >= 5.0F;
        }
        return pcKeyboardEnabled;
    }

    /**
     * Copies the caps, num and scroll lock states from the emulator so the on-screen keys match,
     * then shows the keyboard, delayed by 100 ms in landscape.
     */
    public void syncLockKeys() {
        pcKeyboard.capsLock = JavaInterfaceLbochs.getCapsLock();
        pcKeyboard.numLock = JavaInterfaceLbochs.getNumLock();
        pcKeyboard.scrollLock = JavaInterfaceLbochs.getScrollLock();
        if (isLandscape()) {
            new Handler().postDelayed(new ShowKeyboardTask(pcKeyboard), 100L);
        }
        else
            pcKeyboard.show();
    }

    /**
     * progressDialog and handler are set before BackgroundTask starts with args[0] as program, the
     * full args array and cwd. Any exception, including an empty args array, is shown as an error.
     */
    public void startBackgroundTask(String[] args, String cwd, String message) {
        try {
            handler = new Handler();
            progressDialog = ProgressDialog.show(this, appName, message);
            new BackgroundTask(this, args[0], args, cwd).start();
        }
        catch (Exception e) {
            notifier.showError(e.getMessage(), null);
        }
    }

    /**
     * The base menu holds two entries, Run Options and Settings. Their ids 999121 and 999100 set
     * runMenu or topMenu in onMenuItemSelected.
     */
    @Override
    public void onCreateMenu(AppMenu menu) {
        AppMenu.Item runOptions = menu.add(999121, "Run Options");
        runOptions.setIcon(R.drawable.running);
        runOptions.hasSubMenu = true;
        AppMenu.Item settingsItem = menu.add(999100, "Settings");
        settingsItem.setIcon(R.drawable.iconsmall);
        settingsItem.hasSubMenu = true;
    }

    @Override
    public boolean onPrepareMenu(AppMenu menu) {
        // Each page below follows one pattern: clear the flags, set only the parent page's flag,
        // keep the menu open and rebuild the items. The next prepare without a new selection
        // therefore draws the parent page. The top and run pages set no parent, so they fall back
        // to the base menu.
        if (topMenu) {
            resetMenuFlags();
            menu.keepOpen = true;
            menu.items.clear();
            // The Drives entry appears only when a floppy or CD drive exists, since its page
            // controls those drives.
            if (config.hasFloppy() || config.hasCdrom()) {
                AppMenu.Item drives = menu.add(999107, "Drives");
                drives.setIcon(R.drawable.drives_rem);
                drives.hasSubMenu = true;
            }
            AppMenu.Item opMenu = menu.add(999164, "Options");
            opMenu.setIcon(R.drawable.options);
            opMenu.hasSubMenu = true;
            AppMenu.Item cfgMenu = menu.add(999117, "Configuration");
            cfgMenu.setIcon(R.drawable.config);
            cfgMenu.hasSubMenu = true;
            // Create Shortcut is offered only for standalone launches on devices that support
            // pinned shortcuts.
            if (shortcutSupported && !launchedExternally && !launchedAsShortcut)
                menu.add(999159, "Create Shortcut").setIcon(R.drawable.create_shortcut);
            menu.add(999120, "About").setIcon(R.drawable.about);
            return true;
        }
        if (inputMenu) {
            resetMenuFlags();
            topMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            // In landscape the item appears only when the PC keyboard is enabled and controls the
            // keyboard window. In portrait it controls the PC keyboard itself, matching case
            // 999104.
            if (!isLandscape() || pcKeyboardEnabled) {
                AppMenu.Item ip = menu.add(999104, "PC Keyboard");
                ip.checkable = true;
                ip.checked = isLandscape() ? qwertyWindowEnabled : pcKeyboardEnabled;
                ip.setIcon(R.drawable.qwerty);
            }
            AppMenu.Item keyb = menu.add(999106, "Fast Keyb. Open");
            keyb.checkable = true;
            keyb.checked = fastKeyboardLandscape;
            keyb.setIcon(R.drawable.qwerty);
            // Full Keypad is shown only when the keypad is available and enabled; onCreate sets
            // both to true.
            if (keypadAvailable && keypadEnabled) {
                AppMenu.Item keyp = menu.add(999105, "Full Keypad");
                keyp.checkable = true;
                keyp.checked = fullKeypad;
                keyp.setIcon(R.drawable.sdl_keypad);
            }
            menu.add(999170, "Mixer Volume").setIcon(R.drawable.sound);
            AppMenu.Item ar = menu.add(999172, "Fix AR 4:3");
            ar.checkable = true;
            ar.checked = fixAr43;
            ar.setIcon(R.drawable.aspect_ratio);
            // The "..." entry on this page has id 999165, which opens the display page. The
            // display page sets this input page as its parent.
            menu.add(999165, "...").hasSubMenu = true;
            return true;
        }
        if (displayMenu) {
            resetMenuFlags();
            inputMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            // External launches have no notification item. While running in the background the
            // item stays but is disabled, because initSession forced notifications on.
            if (!launchedExternally) {
                AppMenu.Item notificationItem = menu.add(999133, "Use Notification");
                notificationItem.checkable = true;
                notificationItem.checked = notificationEnabled;
                notificationItem.setIcon(R.drawable.notification);
                // Notification is mandatory while running in background
                if (runInBackground)
                    notificationItem.enabled = false;
            }
            AppMenu.Item statusBarItem = menu.add(999101, "Show Statusbar");
            statusBarItem.checkable = true;
            statusBarItem.checked = statusBarShown;
            statusBarItem.setIcon(R.drawable.statusbar);
            if (ipsAvailable) {
                AppMenu.Item ipsItem = menu.add(999102, "Show IPS");
                ipsItem.checkable = true;
                ipsItem.checked = ipsShown;
                ipsItem.setIcon(R.drawable.ips_show);
                AppMenu.Item ipsPercItem = menu.add(999103, "Show IPS %");
                ipsPercItem.checkable = true;
                ipsPercItem.checked = config.getFlag("ipsperc");
                ipsPercItem.setIcon(R.drawable.ips_show);
            }
            // Send User Key appears only when the config holds a keyboard user_shortcut value. A
            // missing key is expected and silent; other errors are logged.
            String shCut = null;
            try {
                shCut = config.ini.getValue("keyboard", "user_shortcut");
            }
            catch (ConfigEdit.MissingKeyException ignored) {
            }
            catch (Exception e) {
                config.logError(e.getMessage());
            }
            if (shCut != null) {
                menu.add(999158, "Send User Key").setIcon(R.drawable.userkey);
            }
            return true;
        }
        if (hardwareMenu) {
            resetMenuFlags();
            systemMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            AppMenu.Item cpuItem = menu.add(999136, "CPU");
            cpuItem.setIcon(R.drawable.cpu);
            cpuItem.hasSubMenu = true;
            AppMenu.Item biosItem = menu.add(999137, "BIOS");
            biosItem.setIcon(R.drawable.chip);
            biosItem.hasSubMenu = true;
            AppMenu.Item vgaItem = menu.add(999145, "Video");
            vgaItem.setIcon(R.drawable.vga);
            vgaItem.hasSubMenu = true;
            AppMenu.Item p = menu.add(999150, "Sound");
            p.setIcon(R.drawable.sound);
            p.hasSubMenu = true;
            // The Network entry appears only when the config has networking; the network page
            // itself checks again.
            if (config.hasNetwork()) {
                AppMenu.Item n = menu.add(999161, "Network");
                n.setIcon(R.drawable.network);
                n.hasSubMenu = true;
            }
            AppMenu.Item portsItem = menu.add(999177, "Ports");
            portsItem.setIcon(R.drawable.ports);
            portsItem.hasSubMenu = true;
            menu.add(999135, "...").hasSubMenu = true;
            return true;
        }
        if (videoMenu) {
            resetMenuFlags();
            hardwareMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            // The PCI items appear only when the config has PCI. For one card value, and for any
            // card on an external launch, the PCI and 3D items are disabled; that card value also
            // shows 3D as checked. The model item appears only for enabled 3D on the other cards.
            String card = config.getVideoCard();
            menu.add(999146, "Video Card").setIcon(R.drawable.device_card);
            menu.add(999147, "Vga Update Freq").setIcon(R.drawable.vga_freq);
            AppMenu.Item realtimeItem = menu.add(999148, "Vga Freq Realtime");
            realtimeItem.setIcon(R.drawable.vga_freq);
            realtimeItem.checkable = true;
            boolean realtime;
            // A missing vga realtime key reads as off; any value other than "0" reads as on.
            try {
                realtime = !"0".equals(config.ini.getValue("vga", "realtime"));
            }
            catch (ConfigEdit.MissingKeyException e) {
                realtime = false;
            }
            catch (Exception e) {
                config.logError(e.getMessage());
                realtime = false;
            }
            realtimeItem.checked = realtime;
            if (config.hasPci()) {   // Check PCI
                AppMenu.Item pciItem = menu.add(999149, "PCI Connected");
                pciItem.setIcon(R.drawable.device_card);
                pciItem.checkable = true;
                pciItem.checked = config.isPciAttached(card);
                if (launchedExternally || card.equals("Voodoo Banshee"))
                    pciItem.enabled = false;
                boolean v3D = config.isVoodooEnabled();
                AppMenu.Item voodooItem = menu.add(999167, "Voodoo 3D Accel.");
                voodooItem.setIcon(R.drawable.voodoo);
                voodooItem.checkable = true;
                voodooItem.checked = v3D || card.equals("Voodoo Banshee");
                if (launchedExternally || card.equals("Voodoo Banshee"))
                    voodooItem.enabled = false;
                if (v3D && !card.equals("Voodoo Banshee")) {
                    menu.add(999168, "Voodoo Model").setIcon(R.drawable.voodoo);
                }
            }
            return true;
        }
        if (soundMenu) {
            resetMenuFlags();
            hardwareMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            // DMA Timer appears only for the one card value tested below, which is also the only
            // card case 999152 accepts.
            String card = config.getSoundCard();
            menu.add(999151, "Sound Card").setIcon(R.drawable.device_card);
            if (card.equals("Sound Blaster 16"))
                menu.add(999152, "DMA Timer").setIcon(R.drawable.device_card);
            AppMenu.Item spk = menu.add(999153, "Speaker Enabled");
            spk.setIcon(R.drawable.sound);
            spk.checkable = true;
            boolean speakerEnabled = false;
            // plugin_ctrl speaker is read first, with a fallback to the speaker section's enabled
            // key. With neither present the item stays unchecked; other errors are logged.
            try {
                try {
                    speakerEnabled = !"0".equals(config.ini.getValue("plugin_ctrl", "speaker"));
                }
                catch (ConfigEdit.MissingKeyException e) {
                    // Fall back to the speaker section
                    try {
                        speakerEnabled = !"0".equals(config.ini.getValue("speaker", "enabled"));
                    }
                    catch (ConfigEdit.MissingKeyException ignored) {
                    }
                }
            }
            catch (Exception e) {
                config.logError(e.getMessage());
            }
            spk.checked = speakerEnabled;
            return true;
        }
        if (inputDevicesMenu) {
            resetMenuFlags();
            hardwareMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            menu.add(999143, "Mouse Type").setIcon(R.drawable.mouse);
            menu.add(999144, "Keyboard Params").setIcon(R.drawable.keyboard);
            return true;
        }
        if (portsMenu) {
            resetMenuFlags();
            hardwareMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            menu.add(999174, "Serial Ports").setIcon(R.drawable.port);
            menu.add(999175, "Parallel Ports").setIcon(R.drawable.port);
            // USB Ports is offered only for CPU types 586, 686 and 686X64, as returned by
            // getCpuType.
            String cpuType = getCpuType();
            if (cpuType.equals("586")
                     || cpuType.equals("686") || cpuType.equals("686X64"))
                menu.add(999176, "USB Ports").setIcon(R.drawable.usbport);
            AppMenu.Item unmapped = menu.add(999178, "Unmapped (APM shutdown, ...)");
            unmapped.checkable = true;
            // Unmapped is checked when the unmapped plugin is enabled in the config, defaulting to
            // off.
            unmapped.checked = config.isEnabled("unmapped", false);
            unmapped.setIcon(R.drawable.device_card);
            return true;
        }
        if (cpuMenu) {
            resetMenuFlags();
            hardwareMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            addCpuTypes(new ArrayList<String>());
            menu.add(999138, "CPU Level").setIcon(R.drawable.cpu);
            menu.add(999139, "CPU Model").setIcon(R.drawable.cpu);
            String model = config.getCpuModel();
            boolean available;
            // Quantum is offered for SMP CPU models, or when the product of the colon-separated
            // cpu count fields exceeds 1. "2:2:1" gives 4 and shows it, while "1" or a missing key
            // gives 1 and hides it. A non-numeric field stops the loop with the product reached so
            // far, so "2:x" still gives 2.
            if (model == null || !config.isSmpModel(config.normalizeModel(model))) {
                int compoundcpus = 1;
                try {
                    String cpuCount = config.ini.getValue("cpu", "count");
                    if (cpuCount != null) {
                        String nums[] = cpuCount.split(":");
                        for (String num : nums)
                            compoundcpus *= Integer.parseInt(num);
                    }
                }
                catch (ConfigEdit.MissingKeyException | NumberFormatException ignored) {
                }
                catch (Exception e) {
                    config.logError(e.getMessage());
                }
                available = compoundcpus > 1;
            }
            else
                available = true;
            if (available) {
                // SMP model or more than one cpu configured
                menu.add(999173, "Quantum").setIcon(R.drawable.cpu);
            }
            // The limit is shown checked only when cpuid_limit_winnt is exactly "1".
            AppMenu.Item cpuid_limit = menu.add(999140, "Limit CPUID=2");
            cpuid_limit.checkable = true;
            boolean limited = false;
            try {
                String limit = config.ini.getValue("cpu", "cpuid_limit_winnt");
                if (limit != null && limit.equals("1"))
                    limited = true;
            }
            catch (ConfigEdit.MissingKeyException ignored) {
            }
            catch (Exception e) {
                config.logError(e.getMessage());
            }
            cpuid_limit.checked = limited;
            return true;
        }
        if (biosMenu) {
            resetMenuFlags();
            hardwareMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            menu.add(999141, "BIOS").setIcon(R.drawable.chip);
            menu.add(999142, "BIOS (Video)").setIcon(R.drawable.chip);
            return true;
        }
        if (systemMenu) {
            resetMenuFlags();
            topMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            // The GUI Thread item appears only with native multithreading support, and it is
            // checked when the config mode is MT.
            if (multiThreadSupported) {
                AppMenu.Item mt = menu.add(999132, "GUI Thread");
                mt.setIcon(R.drawable.multithread);
                mt.flags |= 1;
                mt.checkable = true;
                mt.checked = config.getThreadMode() == ThreadMode.MT;
            }
            menu.add(999127, "CPU IPS").setIcon(R.drawable.ips_set);
            menu.add(999130, "RAM").setIcon(R.drawable.ram);
            menu.add(999128, "Clock Sync").setIcon(R.drawable.sync_set);
            AppMenu.Item ih = menu.add(999134, "PC Hardware");
            ih.setIcon(R.drawable.hardware_edit);
            ih.flags |= 1;
            ih.hasSubMenu = true;
            menu.add(999118, "...").hasSubMenu = true;
            return true;
        }
        if (clockMenu) {
            resetMenuFlags();
            systemMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            menu.add(999129, "Boot Date/Time").setIcon(R.drawable.calendar);
            // External launches get Set Working Directory instead of the Manual Config. submenu;
            // the two never appear together.
            if (launchedExternally) {
                menu.add(999160, "Set Working Directory").setIcon(R.drawable.work_dir);
            }
            else {
                AppMenu.Item manualConfigItem = menu.add(999119, "Manual Config.");
                manualConfigItem.setIcon(R.drawable.config_manual);
                manualConfigItem.hasSubMenu = true;
            }
            return true;
        }
        if (configMenu) {
            resetMenuFlags();
            systemMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            // Change Config. is hidden for shortcut launches, whose config path comes from the
            // intent.
            if (!launchedAsShortcut) {
                menu.add(999155, "Change Config.").setIcon(R.drawable.config_new);
            }
            menu.add(999154, "Edit Config.").setIcon(R.drawable.config_edit);
            menu.add(999156, "Help Config.").setIcon(R.drawable.config_help);
            return true;
        }
        if (networkMenu) {
            resetMenuFlags();
            hardwareMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            // Host network is checked when the card's section has ethmod slirp. The ne2k section
            // serves the two NE2000 values and the e1000 section the E1000 value; NONE or a
            // missing key leaves it unchecked.
            if (config.hasNetwork()) {
                menu.add(999162, "Network Card").setIcon(R.drawable.device_card);
                AppMenu.Item inet = menu.add(999163, "Host Network (internet)");
                inet.setIcon(R.drawable.network_inet);
                inet.checkable = true;
                boolean slirp = false;
                String card = config.getNetworkCard();
                try {
                    if (!card.equals("NE2000 ISA") && !card.equals("NE2000 PCI")) {
                        if (card.equals("E1000 (PCI)"))
                            slirp = "slirp".equals(config.ini.getValue("e1000", "ethmod"));
                    }
                    else
                        slirp = "slirp".equals(config.ini.getValue("ne2k", "ethmod"));
                }
                catch (ConfigEdit.MissingKeyException ignored) {
                }
                catch (Exception e) {
                    config.logError(e.getMessage());
                }
                inet.checked = slirp;
            }
            return true;
        }
        if (runMenu) {
            resetMenuFlags();
            menu.keepOpen = true;
            menu.items.clear();
            // Unlock Speed is hidden when clock sync is slowdown. Its checked state is the
            // speedUnlocked field, not a config value.
            if (!config.getClockSync().equals("slowdown")) {
                AppMenu.Item ipsLock = menu.add(999180, "Unlock Speed");
                ipsLock.setIcon(R.drawable.fullspeed);
                ipsLock.checkable = true;
                ipsLock.checked = speedUnlocked;
            }
            menu.add(999122, "Suspend").setIcon(R.drawable.suspend);
            menu.add(999124, "Reset (Soft)").setIcon(R.drawable.resetsw);
            menu.add(999123, "Reset (Hard)").setIcon(R.drawable.resethw);
            menu.add(999125, "Screenshot").setIcon(R.drawable.sdl_screenshot);
            return true;
        }
        if (driveMenu) {
            resetMenuFlags();
            topMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            // hasFloppy and hasCdrom say the drive exists and enable the item.
            // getFloppyImage(null) and getCdromImage(null) say media is present and select the
            // inserted icon. Create Floppy needs a floppy drive.
            boolean eFloppy = config.hasFloppy();
            boolean eCDrom = config.hasCdrom();
            boolean eAB = config.getFloppyImage(null);
            boolean eCD = config.getCdromImage(null);
            menu.add(999131, "Boot Sequence").setIcon(R.drawable.boot_order);
            AppMenu.Item flp = menu.add(999109, "Floppy");
            flp.setIcon(eAB ? R.drawable.floppy_inserted : R.drawable.floppy);
            flp.enabled = eFloppy;
            AppMenu.Item cdr = menu.add(999110, "CD Rom");
            cdr.setIcon(eCD ? R.drawable.cdrom_inserted : R.drawable.cdrom);
            cdr.enabled = eCDrom;
            AppMenu.Item disk = menu.add(999108, "Hard Disk");
            disk.setIcon(R.drawable.drives_disk);
            disk.hasSubMenu = true;
            if (eFloppy) {
                menu.add(999113, "Create Floppy").setIcon(R.drawable.create_floppy);
            }
            return true;
        }
        if (diskMenu) {
            resetMenuFlags();
            driveMenu = true;
            menu.keepOpen = true;
            menu.items.clear();
            // Each item is enabled when its device exists and shows the inserted icon only when an
            // image or directory is also set. The create and convert items need at least one hard
            // disk.
            boolean eDisk = config.hasDisk();
            boolean eDisk2 = config.hasDisk2();
            boolean sh = config.hasSharedDisk();
            AppMenu.Item disk = menu.add(999111, "Hard Disk");
            disk.setIcon(eDisk && config.getDiskImage(null, null, null) ? R.drawable.disk_inserted
                    : R.drawable.disk);
            disk.enabled = eDisk;
            AppMenu.Item disk2 = menu.add(999112, "2nd Hard Disk");
            disk2.setIcon(eDisk2 && config.getDisk2Image(null, null, null) ? R.drawable.disk_inserted
                    : R.drawable.disk);
            disk2.enabled = eDisk2;
            AppMenu.Item shdisk = menu.add(999116, "Shared Disk (Host Dir.)");
            shdisk.setIcon(sh && config.getSharedDir(null, null) ? R.drawable.shared_disk_enabled
                    : R.drawable.shared_disk);
            shdisk.enabled = sh;
            if (eDisk || eDisk2) {
                menu.add(999114, "Create Hard Disk").setIcon(R.drawable.create_disk);
                AppMenu.Item diskc = menu.add(999115, "Convert Hard Disk");
                diskc.setIcon(R.drawable.convert_disk);
                // Conversion is disabled on devices with 1024 MiB of RAM or less; 1025 MiB or more
                // keeps it enabled.
                if (totalMemMb <= 1024L)
                    diskc.enabled = false;
            }
            return true;
        }
        // With no page flag set the base class prepares its own menu; this method returns true
        // either way.
        super.onPrepareMenu(menu);
        return true;
    }

    /**
     * A CPU extra from an external or shortcut launch becomes the only choice. Otherwise the five
     * levels from 386 to 686X64 are offered in that order.
     */
    public void addCpuTypes(final List<String> availableCpus) {
        if (launchedExternally || launchedAsShortcut) {
            String name = getIntent().getStringExtra("CPU");
            if (name != null) {
                availableCpus.add(name);
                return;
            }
        }
        availableCpus.add("386");
        availableCpus.add("486");
        availableCpus.add("586");
        availableCpus.add("686");
        availableCpus.add("686X64");
    }

    /**
     * Priority is the intent CPU extra, then the saved cpu setting, then 686. getLibraries uses
     * this value to pick the native library, so a change takes effect only on the next start.
     */
    public String getCpuType() {
        if (launchedExternally || launchedAsShortcut) {
            String name = getIntent().getStringExtra("CPU");
            if (name != null)
                return name;
        }
        if (settings.properties == null)
            settings.load();
        String name = settings.properties.getProperty("cpu");
        if (name != null)
            return name;
        return "686";
    }

    /**
     * Example without a checkpoint: -q -f <configPath>. Once a checkpoint directory exists at
     * stateFilePath, -r <stateFilePath> is appended so the session restores from it.
     */
    @Override
    public String[] getArguments() {
        File stFile = new File(stateFilePath);
        if (!stFile.exists())
            return new String[] {"-q", "-f", configPath};
        return new String[] {"-q", "-f", configPath, "-r", stateFilePath};
    }

    /**
     * Priority is the saved workingDir setting, then the intent's workingDirPath for external
     * launches, then the config directory.
     */
    public String getWorkingDir() {
        if (settings.properties == null)
            settings.load();
        String wdir = settings.properties.getProperty("workingDir");
        if (wdir != null)
            return wdir;
        if (launchedExternally) {
            wdir = getIntent().getStringExtra("workingDirPath");
            if (wdir != null)
                return wdir;
        }
        return getConfigDir();
    }

    /**
     * For external and shortcut launches the intent's cfgFilePath wins. Otherwise the first line
     * of the private config.cfg is used, and the default path when that file is missing or its
     * first line is empty.
     */
    public String getConfigPath() {
        if (launchedExternally || launchedAsShortcut) {
            String p = getIntent().getStringExtra("cfgFilePath");
            if (p != null)
                return p;
        }
        String res = null;
        BufferedReader br = null;
        try {
            // A missing config.cfg throws FileNotFoundException, an IOException, so the catch
            // below covers a first launch.
            FileInputStream fis = openFileInput("config.cfg");
            br = new BufferedReader(new InputStreamReader(fis));
            res = br.readLine();
        }
        catch (IOException e) {
            // Ignore, file not found
        }
        finally {
            if (br != null)
                try {br.close();} catch (IOException ignored) {}
        }
        if (res == null || res.length() == 0)
            res = getDefaultConfigPath();
        return res;
    }

    public String getDefaultConfigPath() {
        return getExternalFilesDir(null).getAbsolutePath() + "/lbochs.bxrc";
    }

    /**
     * Keeps everything up to and including the last slash, so "/a/b/lbochs.bxrc" gives "/a/b/". A
     * path without a slash gives an empty string.
     */
    public String getConfigDir() {
        return getConfigPath().substring(0, getConfigPath().lastIndexOf("/") + 1);
    }

    /**
     * Overwrites the private config.cfg with the bare path and no newline; getConfigPath reads it
     * back with readLine. A failure to open the file is ignored.
     */
    public void writeConfigPath(String path) {
        PrintWriter pw = null;
        try {
            FileOutputStream fos = openFileOutput("config.cfg", MODE_PRIVATE);
            pw = new PrintWriter(fos);
            pw.write(path);
        }
        catch (FileNotFoundException ignored) {
        }
        finally {
            if (pw != null)
                pw.close();
        }
    }

    /**
     * Example: CPU type 586 loads SDL2, then lbochs586.
     */
    @Override
    public String[] getLibraries() {
        return new String[] {"SDL2", "lbochs" + getCpuType()};
    }

    @Override
    public boolean handleCommand(Message msg) {
        switch (msg.arg1) {
            // Session started
            case 101:
                // Command 101: the session is running, so the chosen keyboard is shown.
                // toggleScreen and toggleShowIps flip state, so they are called only when the
                // saved choice is to hide the status bar or IPS.
                sessionStarted = true;
                if (isPcKeyboardActive() && isKeyboardAllowed())
                    syncLockKeys();
                else if (isKeyboardAllowed() && !isLandscape()) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(), 0);
                }
                if (!statusBarShown)
                    JavaInterfaceLbochs.toggleScreen();
                if (ipsAvailable && !ipsShown)
                    JavaInterfaceLbochs.toggleShowIps();
                return true;
            // Screenshot taken
            case 102:
                FileOutputStream fosb = null;
                // The screenshot is expected as a .bmp named after appName, with whitespace runs
                // as underscores, in external files. It is re-encoded as PNG into screenshotDir
                // with a suffix; "My App" gives My_App.bmp and My_App_<yyyyMMddHHmmss>.png.
                String bmpFile = getExternalFilesDir(null).getAbsolutePath() +
                        "/" + appName.replaceAll("(\\s+)", "_") + ".bmp";
                DateFormat timestampSdf = new SimpleDateFormat("yyyyMMddHHmmss");
                // Converts the SDL screenshot to PNG
                File bmpf = new File(bmpFile);
                boolean ok = false;
                if (bmpf.exists()) {
                    String bName = bmpf.getName();
                    bName = bName.substring(0, bName.lastIndexOf('.')) +
                            "_" + timestampSdf.format(new Date()) + ".png";
                    Bitmap bmp = BitmapFactory.decodeFile(bmpFile);
                    if (bmp != null) {
                        try {
                            File outf = new File(screenshotDir, bName);
                            fosb = new FileOutputStream(outf);
                            // The quality argument is ignored for PNG. The bmp is deleted only
                            // after a successful write, so a failed conversion leaves it in place
                            // and reports "not saved".
                            ok = bmp.compress(Bitmap.CompressFormat.PNG, 0, fosb);
                            if (ok)
                                bmpf.delete();
                        }
                        catch (Exception e) {
                            // Ignore
                        }
                        finally {
                            if (fosb != null) {
                                try {
                                    fosb.close();
                                }
                                catch (Exception e) {
                                    // Ignore
                                }
                            }
                        }
                    }
                }
                if (ok)
                    Toast.makeText(notifier.context, "Screenshot saved", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(notifier.context, "Screenshot not saved", Toast.LENGTH_SHORT).show();
                return true;
            // Checkpoint saved or restored
            case 110:
            case 112:
                // Commands 110 and 112 end a checkpoint save or restore. The dismissal is posted
                // through the handler created when the dialog was shown, and it also clears busy
                // state.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkpointDialog.dismiss();
                        checkpointDialog = null;
                        setBusy(false);
                    }
                });
                return true;
            // Restoring checkpoint
            case 111:
                // Command 111 starts a restore: busy is set, and a fresh handler and progress
                // dialog are created for command 112 to dismiss.
                setBusy(true);
                handler = new Handler();
                checkpointDialog = ProgressDialog.show(this, appName, "Restoring checkpoint...");
                return true;
            default:
                return super.handleCommand(msg);
        }
    }

    /**
     * The expiry line is added when getD is non-empty. External launches append the intent's about
     * extra, which shows as "null" if that extra is absent.
     */
    public String getAboutText() {
        String dates = "";
        if (ValidityItf.getD().length() > 0) {
            dates = "\nBeta version expires on " + ValidityItf.getD();
        }
        String externalAbout = "";
        if (launchedExternally) {
            externalAbout = "\n" + getIntent().getStringExtra("about");
        }
        return "Host CPU type: " + ValidityItf.getCurrentABI() +
                dates + "\n\n" +
               "Thanks to:\n" +
               "SDL (libsdl.org)\n" +
               "Bochs (bochs.sourceforge.net)\n" +
               "DosBox (dosbox.com)\n" +
               "FreeDOS (freedos.org)\n" +
               "Free icons authors (iconarchive.com)" +
                externalAbout +
               "\n\n" +
               "Porting by Marco T.";
    }

    /**
     * Navigation cases clear the flags, set the target page flag, keep the menu open and return
     * true, so onPrepareMenu draws that page. Dialog and toggle cases mostly return false.
     */
    @Override
    public boolean onMenuItemSelected(AppMenu menu, AppMenu.Item item) {
        switch (item.id) {
            case 999100:
                resetMenuFlags();
                topMenu = true;
                menu.keepOpen = true;
                return true;
            case 999101:
                // The new state is taken from item.checked and saved as showSB, which initSession
                // reads back on the next start.
                JavaInterfaceLbochs.toggleScreen();
                statusBarShown = item.checked;
                settings.put("showSB", Boolean.toString(statusBarShown));
                return false;
            case 999102:
                JavaInterfaceLbochs.toggleShowIps();
                ipsShown = item.checked;
                settings.put("showIPS", Boolean.toString(ipsShown));
                return false;
            case 999103:
                // The IPS percentage flag lives in the config file rather than the settings file,
                // so it follows the configuration, not the app.
                JavaInterfaceLbochs.toggleShowIpsPerc();
                config.setFlag("ipsperc", !config.getFlag("ipsperc"));
                return false;
            // In landscape the item controls the keyboard window option; in portrait, the PC
            // keyboard itself. Turning either off hides the keyboard and clears keyboardVisible so
            // refreshInputMode will not re-show it.
            case 999104:
                if (isLandscape()) {
                    qwertyWindowEnabled = item.checked;
                    if (!qwertyWindowEnabled) {
                        pcKeyboard.hide();
                        keyboardVisible = false;
                    }
                    settings.put("useQwertyWindow", Boolean.toString(qwertyWindowEnabled));
                }
                else {
                    pcKeyboardEnabled = item.checked;
                    notifier.showMessage("PC Keyboard " + (pcKeyboardEnabled ? "enabled" : "disabled"), false);
                    if (!pcKeyboardEnabled) {
                        pcKeyboard.hide();
                        keyboardVisible = false;
                    }
                    settings.put("useQwerty", Boolean.toString(pcKeyboardEnabled));
                }
                return false;
            case 999105:
                // Inverts the keypad choice, pushes it to native code and saves it, then calls
                // setZoomFactor(0, 0) and repaints the screen.
                fullKeypad = !fullKeypad;
                JavaInterfaceLbochs.setDefaultKeypad(fullKeypad);
                settings.put("fullKeypad", Boolean.toString(fullKeypad));
                SDLActivityExtItf.setZoomFactor(0.0F, 0.0F);
                SDLActivityExtItf.repaintScreen();
                return false;
            case 999106:
                // Turning the mode on shows a hint, since Back then opens the menu only on a long
                // press.
                fastKeyboardLandscape = !fastKeyboardLandscape;
                settings.put("fastKeybLand", Boolean.toString(fastKeyboardLandscape));
                if (fastKeyboardLandscape)
                    Toast.makeText(notifier.context, "Long Press Back for Menu", Toast.LENGTH_SHORT).show();
                return false;
            case 999107:
                resetMenuFlags();
                driveMenu = true;
                menu.keepOpen = true;
                return true;
            case 999108:
                resetMenuFlags();
                diskMenu = true;
                menu.keepOpen = true;
                return true;
            case 999109:
                // Drive and disk dialogs are only constructed here with this activity; the menu
                // closes because false is returned.
                new FloppyDialog(this);
                return false;
            case 999110:
                new CdromDialog(this);
                return false;
            case 999111:
                new HardDiskDialog(this, true);
                return false;
            case 999112:
                new HardDiskDialog(this, false);
                return false;
            case 999113:
                new CreateFloppyDialog(this);
                return false;
            case 999114:
                new CreateDiskDialog(this);
                return false;
            case 999115:
                new ConvertDiskDialog(this);
                return false;
            case 999116:
                new SharedDiskConfig(this);
                return false;
            case 999117:
                resetMenuFlags();
                systemMenu = true;
                menu.keepOpen = true;
                return true;
            case 999118:
                resetMenuFlags();
                clockMenu = true;
                menu.keepOpen = true;
                return true;
            case 999119:
                resetMenuFlags();
                configMenu = true;
                menu.keepOpen = true;
                return true;
            case 999120: {
                // The title is the app label and version, with " (Beta)" when an expiry string
                // exists, and the launched app's name added for external launches.
                String dialogTitle = getResources().getString(R.string.app_name) +
                        " " + versionName;
                if (ValidityItf.getD().length() > 0)
                    dialogTitle = dialogTitle + " (Beta)";
                if (launchedExternally)
                    dialogTitle += " - " + appName;
                new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setIcon(R.drawable.iconsmall)
                    .setMessage(getAboutText())
                    .show();
                return false;
            }
            // Run options
            case 999121:
                resetMenuFlags();
                runMenu = true;
                menu.keepOpen = true;
                return true;
            // Busy is set and the handler and progress dialog are created before saving, so
            // command 110 can dismiss them. The state directory is created when absent, and the
            // menu closes.
            case 999122: {
                setBusy(true);
                handler = new Handler();
                checkpointDialog = ProgressDialog.show(this, appName, "Saving checkpoint...");
                File file = new File(stateFilePath);
                if (!file.exists())
                    file.mkdirs();
                JavaInterfaceLbochs.saveSimState(stateFilePath);
                resetMenuFlags();
                menu.keepOpen = false;
                return true;
            }
            // Hard reset passes true, soft reset (999124) passes false; both close the menu first.
            case 999123:
                resetMenuFlags();
                menu.keepOpen = false;
                JavaInterfaceLbochs.reset(true);
                return true;
            case 999124:
                resetMenuFlags();
                menu.keepOpen = false;
                JavaInterfaceLbochs.reset(false);
                return true;
            case 999125:
                resetMenuFlags();
                menu.keepOpen = false;
                SDLActivityExtItf.takeScreenshot();
                return true;
            case 999127: {
                // Current IPS converted to MIPS
                int multiplier = 1000;
                // Converts the cpu ips value to MIPS. "50M" gives 50 * 1000000 / 1000000 = 50,
                // "40000K" gives 40000 * 1000 / 1000000 = 40, and a plain "4000000" gives 4. A
                // missing key leaves -1 in the dialog.
                int ipsm = -1;
                try {
                    String ips = config.ini.getSection("cpu").get("ips");
                    int suffixPos = ips.indexOf("M");
                    if (suffixPos == -1) {
                        suffixPos = ips.indexOf("K");
                        if (suffixPos == -1) {
                            multiplier = 1;
                        }
                    }
                    else {
                        multiplier = 1000000;
                    }
                    ipsm = Integer.parseInt(suffixPos != -1 ? ips.substring(0, suffixPos) : ips) * multiplier / 1000000;
                }
                catch (ConfigEdit.MissingKeyException ignored) {
                }
                catch (Exception e) {
                    config.logError(e.getMessage());
                }
                // On entry the number is stored as "<n>M", so "60" becomes ips=60M, and the config
                // is marked changed.
                InputDialog ipsDialog = new InputDialog(this, "" + ipsm) {
                    @Override
                    public void onEntered(String value) {
                        int mips = Integer.parseInt(value);
                        try {
                            config.ini.getSection("cpu");
                            config.ini.setValue("cpu", "ips", mips + "M", null);
                        }
                        catch (ConfigEdit.MissingKeyException ignored) {
                        }
                        catch (Exception e) {
                            config.logError(e.getMessage());
                        }
                        Lbochs.this.configChanged = true;
                    }
                };
                ipsDialog.setInputOptions(true, false);
                ipsDialog.setTitle("CPU IPS");
                ipsDialog.setMessage("MIPS");
                ipsDialog.setIcon(R.drawable.ips_set);
                ipsDialog.show();
                return false;
            }
            case 999128: {
                String sclkMethod = config.getClockSync();
                // Choosing the current method does nothing; a different one is written to the
                // config and marks it changed.
                ChoiceDialog clockSyncDialog = new ChoiceDialog(this) {
                    @Override
                    public void onChosen(String value) {
                        if (value.equals(sclkMethod))
                            return;
                        Lbochs.this.config.setClockSync(value);
                        Lbochs.this.configChanged = true;
                    }
                };
                clockSyncDialog.setChoices(new String[] {"slowdown", "realtime & rtcsync"}, sclkMethod);
                clockSyncDialog.setTitle("Clock Sync Method");
                clockSyncDialog.setIcon(R.drawable.sync_set);
                clockSyncDialog.show();
                return false;
            }
            case 999129: {
                String time0 = null;
                try {
                    String value = config.ini.getSection("clock").get("time0");
                    if (value != null && value.length() != 0)
                        time0 = config.timeToString(value);
                    else
                        time0 = "local";
                }
                catch (ConfigEdit.MissingKeyException ignored) {
                }
                catch (Exception e) {
                    config.logError(e.getMessage());
                }
                if (time0 != null)
                    time0 = time0.trim();
                // The list is local, utc, then either the current custom time or a CUSTOM
                // placeholder. An empty time0 counts as local; a missing key leaves time0 null, so
                // nothing is preselected.
                List<String> timeValues = new ArrayList<String>();
                timeValues.add("local");
                timeValues.add("utc");
                if (time0 != null && !time0.equals("local") && !time0.equals("utc"))
                    timeValues.add(time0);
                else
                    timeValues.add("CUSTOM (...)");
                String times[] = timeValues.toArray(new String[0]);
                ChoiceDialog dt = new ChoiceDialog(this) {
                    @Override
                    public void onChosen(String value) {
                        // Any choice other than local or utc, whether the placeholder or an
                        // existing custom time, opens a new date picker; only local or utc are
                        // written directly.
                        if (!value.equals("local") && !value.equals("utc")) {
                            // Custom date time, in the format expected by Bochs
                            SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd kk:mm:ss yyyy", Locale.US);
                            DateTimePicker picker = new BootDateTimeListener(Lbochs.this, Lbochs.this, df);
                            new DatePickerDialog(picker.context, picker, picker.year, picker.month, picker.day).show();
                        }
                        else {
                            Lbochs.this.config.setBootTime(value);
                        }
                    }
                };
                dt.setChoices(times, time0);
                dt.setTitle("Boot Date/Time");
                dt.setIcon(R.drawable.calendar);
                dt.show();
                return false;
            }
            case 999130: {
                String ram = null;
                try {
                    ram = config.ini.getValue("memory", "guest");
                }
                catch (ConfigEdit.MissingKeyException ignored) {
                }
                catch (Exception e) {
                    config.logError(e.getMessage());
                }
                InputDialog ramDialog = new InputDialog(this, ram) {
                    @Override
                    public void onEntered(String value) {
                        try {
                            new MemoryEdit(config, value).apply();
                        }
                        catch (Exception e) {
                            config.logError(e.getMessage());
                        }
                        Lbochs.this.configChanged = true;
                    }
                };
                // Guest RAM is limited to 1..2048 MB, or 1..4096 MB when getCurrentABI reports one
                // of the two 64-bit ABI names.
                ramDialog.setRange(1, !ValidityItf.getCurrentABI().equals("ARM-64") &&
                                !ValidityItf.getCurrentABI().equals("X86-64") ? 2048 : 4096);
                ramDialog.setTitle("RAM");
                ramDialog.setMessage("MB");
                ramDialog.setIcon(R.drawable.ram);
                ramDialog.show();
                return false;
            }
            case 999131: {
                String bootSeq = null;
                try {
                    bootSeq = config.ini.getLine("boot");
                }
                catch (Exception e) {
                    config.logError(e.getMessage());
                }
                bootSeq = (bootSeq != null ? bootSeq : "").trim();
                // A LinkedHashMap keeps the floppy, cdrom, disk order in the dialog and in the
                // rebuilt boot line. Each option starts checked when its word appears anywhere in
                // the current boot line.
                Map<String, Boolean> options = new LinkedHashMap<String, Boolean>();
                options.put("floppy", bootSeq.contains("floppy"));
                options.put("cdrom", bootSeq.contains("cdrom"));
                options.put("disk", bootSeq.contains("disk"));
                CheckListDialog bootDialog = new CheckListDialog(this) {
                    @Override
                    public void onConfirmed(Map<String, Boolean> result) {
                        for (String k : result.keySet())
                            options.put(k, result.get(k));
                        // Example: floppy off, cdrom on, disk on gives "" then "cdrom" then
                        // "cdrom,disk". With all three off the boot line is written empty.
                        String val = "floppy";
                        if (!options.get("floppy"))
                            val = "";
                        if (options.get("cdrom"))
                            val = val + (val.length() > 0 ? "," : "") + "cdrom";
                        if (options.get("disk"))
                            val = val + (val.length() > 0 ? "," : "") + "disk";
                        try {
                            config.ini.setLine("boot", val, "clock");
                        }
                        catch (Exception e) {
                            config.logError(e.getMessage());
                        }
                    }

                    @Override
                    public void onItemChanged(String key, boolean value) {
                    }
                };
                bootDialog.setItems(options);
                bootDialog.setTitle("Boot Sequence");
                bootDialog.setIcon(R.drawable.boot_order);
                bootDialog.show();
                return false;
            }
            // Thread mode is stored in the config and applies on the next start; the current
            // threadMode field is not changed.
            case 999132:
                config.setThreadMode(item.checked ? ThreadMode.MT : ThreadMode.ST);
                configChanged = true;
                return false;
            case 999133:
                // Saved to settings; onStop reads the field when deciding to post the
                // notification.
                notificationEnabled = item.checked;
                settings.put("useNotification", Boolean.toString(notificationEnabled));
                return false;
            // PC Hardware
            case 999134:
                resetMenuFlags();
                hardwareMenu = true;
                menu.keepOpen = true;
                return true;
            // Input Devices
            case 999135:
                resetMenuFlags();
                inputDevicesMenu = true;
                menu.keepOpen = true;
                return true;
            // CPU options
            case 999136:
                resetMenuFlags();
                cpuMenu = true;
                menu.keepOpen = true;
                return true;
            // BIOS options
            case 999137:
                resetMenuFlags();
                biosMenu = true;
                menu.keepOpen = true;
                return true;
            // CPU Level
            case 999138: {
                // The level list comes from addCpuTypes, so external or shortcut launches with a
                // CPU extra see only that one level.
                String scpu = getCpuType();
                List<String> availableCpus = new ArrayList<String>();
                addCpuTypes(availableCpus);
                String acpus[] = availableCpus.toArray(new String[0]);
                ChoiceDialog dlg = new ChoiceDialog(this) {
                    @Override
                    public void onChosen(String value) {
                        // The setting and config change only when the level differs, taking that
                        // level's default model. The CPU page is redrawn either way, and the user
                        // is told the change applies on the next start.
                        if (!Lbochs.this.getCpuType().equals(value)) {
                            Lbochs.this.settings.put("cpu", value);
                            config.setCpu(value, config.getDefaultModel(value));
                        }
                        Lbochs.this.configChanged = true;
                        Lbochs.this.resetMenuFlags();
                        Lbochs.this.cpuMenu = true;
                        menu.refresh(true);
                        Lbochs.this.notifier.showMessage("CPU will be a " + value + " on next app start.", true);
                    }
                };
                dlg.setChoices(acpus, scpu);
                dlg.setTitle("CPU Level");
                dlg.setIcon(R.drawable.cpu);
                dlg.show();
                return false;
            }
            // CPU Model
            case 999139: {
                // No dialog opens when the current CPU type has no models.
                String cpuType = getCpuType();
                String[] models = config.getCpuModels(cpuType);
                if (models.length == 0)
                    return false;
                String model = config.getCpuModel();
                ChoiceDialog modelDialog = new ChoiceDialog(this) {
                    @Override
                    public void onChosen(String value) {
                        if (value.equals(model))
                            return;
                        Lbochs.this.config.setCpu(null, value);
                        Lbochs.this.configChanged = true;
                        Lbochs.this.resetMenuFlags();
                        Lbochs.this.cpuMenu = true;
                        menu.refresh(true);
                    }
                };
                modelDialog.setLabeledChoices(models, null, model);
                modelDialog.setTitle("CPU Model");
                modelDialog.setIcon(R.drawable.cpu);
                modelDialog.show();
                return false;
            }
            // CPUID winnt Limit
            case 999140: {
                boolean limit = item.checked;
                try {
                    config.ini.setValue("cpu", "cpuid_limit_winnt", limit ? "1" : "0", null);
                }
                catch (ConfigEdit.MissingKeyException ignored) {
                }
                catch (Exception e) {
                    config.logError(e.getMessage());
                }
                configChanged = true;
                return false;
            }
            // BIOS/VGA BIOS
            case 999141:
            // The same dialog edits the system BIOS (999141) or the video BIOS (999142).
            // listBiosImages fills the label-to-path map and returns the current label.
            case 999142: {
                LinkedHashMap<String, String> biosImages = new LinkedHashMap<String, String>();
                boolean videoBios = item.id == 999142;
                String currentBios = config.listBiosImages(biosImages, videoBios);
                ChoiceDialog dlg = new ChoiceDialog(this) {
                    @Override
                    public void onChosen(String value) {
                        // A CUSTOM choice opens a file chooser in workingDir and stores the
                        // chooser's config-form path. Other labels map to image paths through
                        // biosImages, and re-choosing the current label does nothing.
                        if (value.startsWith("CUSTOM")) {
                            FileChooser chooser = new FileChooser(Lbochs.this, new File(Lbochs.this.workingDir), null);
                            chooser.onFileSelected = new FileChooser.OnFileSelected() {
                                @Override
                                public void onSelected(File f) {
                                    String s = chooser.toConfigPath(f);
                                    if (!videoBios)
                                        Lbochs.this.config.setBios(s);
                                    else
                                        Lbochs.this.config.setVgaBios(s);
                                    Lbochs.this.configChanged = true;
                                }
                            };
                            chooser.open();
                        }
                        else {
                            if (value.equals(currentBios))
                                return;
                            if (!videoBios)
                                Lbochs.this.config.setBios(biosImages.get(value));
                            else
                                Lbochs.this.config.setVgaBios(biosImages.get(value));
                            Lbochs.this.configChanged = true;
                        }
                    }
                };
                dlg.setChoices(biosImages.keySet().toArray(new String[0]), currentBios);
                dlg.setTitle(!videoBios ?
                        "BIOS" : "BIOS (Video)");
                dlg.setIcon(R.drawable.chip);
                dlg.show();
                return false;
            }
            // Mouse Type
            case 999143: {
                // Config tokens map to dialog labels, so "imps2" is shown as "PS/2 Wheel". An
                // unknown token or missing key leaves nothing preselected.
                String mouseType = null;
                try {
                    String type = config.ini.getValue("mouse", "type");
                    if (type != null) {
                        if (type.equals("ps2"))
                            mouseType = "PS/2";
                        else if (type.equals("imps2"))
                            mouseType = "PS/2 Wheel";
                        else if (type.equals("serial"))
                            mouseType = "Serial";
                        else if (type.equals("serial_wheel"))
                            mouseType = "Serial Wheel";
                        else if (type.equals("serial_msys"))
                            mouseType = "Serial Msys";
                    }
                }
                catch (ConfigEdit.MissingKeyException e) {
                    mouseType = null;
                }
                catch (Exception e) {
                    config.logError(e.getMessage());
                    mouseType = null;
                }
                List<String> mtypes = new ArrayList<String>();
                mtypes.add("PS/2");
                mtypes.add("PS/2 Wheel");
                // Serial mouse types are offered only when the serial plugin is enabled.
                if (config.isEnabled("serial", false)) {
                    // Serial mice need a serial port
                    mtypes.add("Serial");
                    mtypes.add("Serial Wheel");
                    mtypes.add("Serial Msys");
                }
                String types[] = mtypes.toArray(new String[0]);
                ChoiceDialog mdlg = new ChoiceDialog(this) {
                    @Override
                    public void onChosen(String value) {
                        Lbochs.this.config.setMouseType(value);
                        Lbochs.this.configChanged = true;
                    }
                };
                mdlg.setChoices(types, mouseType);
                mdlg.setTitle("Mouse Type" + (config.isUsbMouse() ? " (USB)" : ""));
                mdlg.setIcon(R.drawable.mouse);
                mdlg.show();
                return false;
            }
            // Keyboard Params
            case 999144: {
                // Both values come live from native parameters, not from the config file.
                LinkedHashMap<String, String> items = new LinkedHashMap<String, String>();
                items.put("Serial Delay",
                        "" + JavaInterfaceLbochs.getParamNum("keyboard_mouse.keyboard.serial_delay"));
                items.put("Paste Delay", "" + JavaInterfaceLbochs.getParamNum("keyboard_mouse.keyboard.paste_delay"));
                KeyValueDialog kdlg = new KeyValueDialog(this) {

                    @Override
                    public void onDone() {
                    }

                    @Override
                    public void onItemClick(String key, String value) {
                        InputDialog delayDialog = new InputDialog(getContext(), value) {
                            @Override
                            public void onEntered(String entered) {
                                String val;
                                // For the serial delay, an entry of "0" sends 250 to native code
                                // and removes the config key, so the default applies next start.
                                // Any other entry is sent as is and written through formatNumber.
                                if (key.equals("Serial Delay")) {
                                    // 0 restores the default delay
                                    if (entered.equals("0"))
                                        val = "250";
                                    else
                                        val = entered;
                                    JavaInterfaceLbochs.setParamNum("keyboard_mouse.keyboard.serial_delay",
                                            Integer.parseInt(val));
                                    try {
                                        if (entered.equals("0")) {
                                            config.ini.removeValue("keyboard", "serial_delay");
                                        }
                                        else {
                                            int delay = Integer.parseInt(entered);
                                            config.ini.setValue("keyboard", "serial_delay",
                                                    config.formatNumber(delay), null);
                                        }
                                    }
                                    catch (ConfigEdit.MissingKeyException ignored) {
                                    }
                                    catch (Exception e) {
                                        config.logError(e.getMessage());
                                    }
                                }
                                else {
                                    // For the paste delay, "0" sends 100000 to native code and
                                    // removes the config key; other entries are sent and saved.
                                    if (entered.equals("0"))
                                        val = "100000";
                                    else
                                        val = entered;
                                    JavaInterfaceLbochs.setParamNum("keyboard_mouse.keyboard.paste_delay",
                                            Integer.parseInt(val));
                                    try {
                                        if (entered.equals("0")) {
                                            config.ini.removeValue("keyboard", "paste_delay");
                                        }
                                        else {
                                            int delay = Integer.parseInt(entered);
                                            config.ini.setValue("keyboard", "paste_delay",
                                                    config.formatNumber(delay), null);
                                        }
                                    }
                                    catch (ConfigEdit.MissingKeyException ignored) {
                                    }
                                    catch (Exception e) {
                                        config.logError(e.getMessage());
                                    }
                                }
                                // The list row shows the value actually applied, so an entry of 0
                                // displays 250 or 100000.
                                setValue(key, val);
                                Lbochs.this.configChanged = true;
                            }

                            @Override
                            public String validate(String text) {
                                // "0" is accepted outside the range because it means the default;
                                // everything else uses the base range check.
                                if (text.equals("0"))
                                    return null;
                                return super.validate(text);
                            }
                        };
                        delayDialog.setInputOptions(false, false);
                        // Ranges in microseconds: serial 5 to 1000, paste 1000 to 500000.
                        if (key.equals("Serial Delay"))
                            delayDialog.setRange(5, 1000);
                        else
                            delayDialog.setRange(1000, 500000);
                        delayDialog.setTitle("Keyboard " + key);
                        delayDialog.setMessage("microseconds (0=default)");
                        delayDialog.setIcon(R.drawable.keyboard);
                        delayDialog.show();
                    }

                };
                kdlg.setValues(items);
                kdlg.setTitle("Keyboard Params");
                kdlg.setIcon(R.drawable.keyboard);
                kdlg.show();
                return false;
            }
            // Video menu
            case 999145:
                resetMenuFlags();
                videoMenu = true;
                menu.keepOpen = true;
                return true;
            // Video Card
            case 999146: {
                // PCI attachment changes only the label of one card value between two model names;
                // the stored value stays the same.
                String card = config.getVideoCard();
                boolean pciAttached = config.isPciAttached(card);
                String pciCirrusName = "Cirrus" + (pciAttached ? " CL5446" : " CL5430");
                String[] videoLabels;
                String[] videoCards;
                // External launches see only the current card. With PCI attached, four cards are
                // offered; without it, two.
                if (launchedExternally) {
                    videoCards = new String[] {card};
                    videoLabels = new String[] {!card.equals("Cirrus") ? card : pciCirrusName};
                }
                else if (pciAttached) {
                    videoCards = new String[] {"VGA Simple", "Cirrus", "VESA VBE", "Voodoo Banshee"};
                    videoLabels = new String[] {"VGA Simple", pciCirrusName, "VESA VBE", "Voodoo Banshee"};
                }
                else {
                    videoCards = new String[] {"VGA Simple", "Cirrus"};
                    videoLabels = new String[] {"VGA Simple", pciCirrusName};
                }
                ChoiceDialog dlgv = new ChoiceDialog(this) {
                    @Override
                    public void onChosen(String value) {
                        if (value.equals(card))
                            return; // Not changed
                        try {
                            // After a change, VideoCardEdit applies the card, the matching video
                            // BIOS is chosen from the listed images, and PCI and 3D settings are
                            // aligned. Errors are logged, and the page is redrawn either way.
                            new VideoCardEdit(config, value).apply();
                            // Select the matching video BIOS
                            LinkedHashMap<String, String> vgaBiosImages = new LinkedHashMap<String, String>();
                            config.listBiosImages(vgaBiosImages, true);
                            if (value.equals("Cirrus")) {
                                // The VGA BIOS variant for this card depends on the system BIOS
                                // name. A label absent from the list passes null, as Map.get
                                // returns for a missing key.
                                config.setVgaBios(config.getBiosName().equals("SEABIOS 1.13.0") ?
                                        vgaBiosImages.get("SVGA CIRRUS SEABIOS") : vgaBiosImages.get("SVGA CIRRUS"));
                            }
                            else if (value.equals("VESA VBE")) {
                                config.setVgaBios(vgaBiosImages.get("SVGA VESA VBE"));
                            }
                            else if (value.equals("Voodoo Banshee")) {
                                config.setVgaBios(vgaBiosImages.get("VOODO BANSHEE"));
                            }
                            // The 3D card enables its section and drops the plugin_ctrl entry;
                            // every other card turns 3D off.
                            config.setVideoPci(value, pciAttached);
                            if (value.equals("Voodoo Banshee")) {
                                config.ini.setLine("voodoo", "enabled=1,model=banshee", "pci");
                                config.ini.removeValue("plugin_ctrl", "voodoo");
                            }
                            else {
                                config.setVoodooEnabled(false);
                            }
                        }
                        catch (Exception e) {
                            config.logError(e.getMessage());
                        }
                        Lbochs.this.configChanged = true;
                        Lbochs.this.resetMenuFlags();
                        Lbochs.this.videoMenu = true;
                        menu.refresh(true);
                    }
                };
                dlgv.setLabeledChoices(videoCards, videoLabels, card);
                dlgv.setTitle("Video Card");
                dlgv.setIcon(R.drawable.device_card);
                dlgv.show();
                return false;
            }
            case 999147: {
                // The update rate is applied live through the native parameter and written to
                // config without marking configChanged. The slider range is 5 to 60 updates per
                // second.
                int paramUpdFreq = JavaInterfaceLbochs.getParamNum("display.vga_update_frequency");
                AlertDialog.Builder dlgUF = new SliderDialog(this, 5, 60, paramUpdFreq) {
                    @Override
                    public void onValueSet(int newFreq) {
                        JavaInterfaceLbochs.setParamNum("display.vga_update_frequency", newFreq);
                        String freq = "" + newFreq;
                        try {
                            config.ini.setValue("vga", "update_freq", freq, null);
                        }
                        catch (ConfigEdit.MissingKeyException ignored) {
                        }
                        catch (Exception e) {
                            config.logError(e.getMessage());
                        }
                    }
                };
                dlgUF.setTitle("VGA Update Freq.");
                dlgUF.setMessage("Display updates per second");
                dlgUF.setIcon(R.drawable.vga_freq);
                dlgUF.show();
                return false;
            }
            // The new state comes from item.checked and is written as "1" or "0", which the video
            // page reads back.
            case 999148: {
                boolean realtime = item.checked;
                try {
                    config.ini.setValue("vga", "realtime", realtime ? "1" : "0", null);
                }
                catch (ConfigEdit.MissingKeyException ignored) {
                }
                catch (Exception e) {
                    config.logError(e.getMessage());
                }
                configChanged = true;
                return false;
            }
            // The current card is attached or detached from PCI according to the checked state.
            case 999149:
                config.setVideoPci(config.getVideoCard(), item.checked);
                configChanged = true;
                return false;
            case 999150:
                resetMenuFlags();
                soundMenu = true;
                menu.keepOpen = true;
                return true;
            // Sound Card
            case 999151: {
                // External launches see only NONE and the current card. Without PCI, two choices
                // are offered; with PCI, three.
                String scard = config.getSoundCard();
                String[] scards = launchedExternally ? new String[] {"NONE", scard} :
                                  !config.hasPci() ? new String[] {"NONE", "Sound Blaster 16"} :
                                                new String[] {"NONE", "Sound Blaster 16", "AudioPCI ES1370"};
                ChoiceDialog scdlg = new ChoiceDialog(this) {
                    @Override
                    public void onChosen(String value) {
                        if (value.equals(scard))
                            return;
                        Lbochs.this.config.setSoundCard(value);
                        Lbochs.this.configChanged = true;
                        Lbochs.this.resetMenuFlags();
                        Lbochs.this.soundMenu = true;
                        menu.refresh(true);
                    }
                };
                scdlg.setLabeledChoices(scards, null, scard);
                scdlg.setTitle("Sound Card");
                scdlg.setIcon(R.drawable.device_card);
                scdlg.show();
                return false;
            }
            // Sound Blaster 16 DMA Timer
            case 999152: {
                // Guards against a stale menu, since the item is offered only for this card.
                if (!config.getSoundCard().equals("Sound Blaster 16"))
                    return false;
                int paramDma = JavaInterfaceLbochs.getParamNum("sound.sb16.dmatimer");
                // A native value of 0 is treated as 1000000, giving a slider position of 1000000 /
                // 100 / 1000 = 10 within 7..12.
                int dmaTimer = paramDma == 0 ? 1000000 : paramDma;
                AlertDialog.Builder dlgDma = new SliderDialog(this, 7, 12, dmaTimer / 100 / 1000) {
                    @Override
                    public void onValueSet(int value) {
                        // Example: slider 8 gives timer 800, native value 800 * 1000 = 800000, and
                        // config value "800K".
                        int timer = value * 100;
                        JavaInterfaceLbochs.setParamNum("sound.sb16.dmatimer", timer * 1000);
                        String timerValue = timer + "K";
                        try {
                            config.ini.setValue("sb16", "dmatimer", timerValue, null);
                        }
                        catch (ConfigEdit.MissingKeyException ignored) {
                        }
                        catch (Exception e) {
                            config.logError(e.getMessage());
                        }
                    }
                };
                dlgDma.setTitle("DMA Timer");
                dlgDma.setMessage("usec per sec for a DMA cycle (*100K).");
                dlgDma.setIcon(R.drawable.device_card);
                dlgDma.show();
                return false;
            }
            // Speaker
            case 999153: {
                // Checking the item writes plugin_ctrl speaker=1 and a speaker line with sound
                // mode. Unchecking writes 0 and removes the speaker line.
                boolean speaker = item.checked;
                try {
                    config.ini.setValue("plugin_ctrl", "speaker", speaker ? "1" : "0", null);
                    if (speaker)
                        config.ini.setLine("speaker", "enabled=1,mode=sound", "pci");
                    else
                        config.ini.removeLine("speaker");
                }
                catch (ConfigEdit.MissingKeyException ignored) {
                }
                catch (Exception e) {
                    config.logError(e.getMessage());
                }
                configChanged = true;
                return false;
            }
            // Edit Config
            case 999154: {
                // launchingEditor keeps onStop from pausing the session while the editor is open.
                Intent i = new Intent(this, EditConfig.class);
                i.putExtra("viewType", "config");
                i.putExtra("cfgFilePath", configPath);
                launchingEditor = true;
                startActivity(i);
                return false;
            }
            // Change Config
            case 999155: {
                // The chooser lists only .bxrc files from the current config directory;
                // ConfigSelectedListener handles the choice.
                FileChooser cm = new FileChooser(this, new File(configDir), null);
                cm.setExtensions(new String[]{".bxrc"});
                cm.onFileSelected = new ConfigSelectedListener(this);
                cm.headerIcon = getApplicationContext().getDrawable(R.drawable.config_new);
                cm.fileIcon = getApplicationContext().getDrawable(R.drawable.document);
                cm.open();
                return false;
            }
            case 999156:
                showConfigHelp();
                return false;
            // User Shortcut
            case 999158: {
                // The dialog starts from the native parameter. On entry the value is saved to
                // config, set natively and sent to the guest at once.
                String shCut = JavaInterfaceLbochs.getParamString("keyboard_mouse.keyboard.user_shortcut");
                AlertDialog.Builder userKeyDialog = new InputDialog(this, shCut) {
                    @Override
                    public void onEntered(String value) {
                        try {
                            config.ini.setValue("keyboard", "user_shortcut", value, null);
                        }
                        catch (ConfigEdit.MissingKeyException ignored) {
                        }
                        catch (Exception e) {
                            config.logError(e.getMessage());
                        }
                        JavaInterfaceLbochs.setParamString("keyboard_mouse.keyboard.user_shortcut", value);
                        JavaInterfaceLbochs.sendUserKey();
                    }

                    @Override
                    public String validate(String val) {
                        // The sequence is split on "-" and every part must be a known key name.
                        // "ctrl-alt-del" passes; "ctrl-foo" returns "Key Sequence Invalid: foo";
                        // an empty entry returns "Key Sequence Invalid: null".
                        String keyNames[] = new String[] {"alt", "bksl", "bksp", "ctrl", "del", "down", "end", "enter", "esc",
                                "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10", "f11", "f12", "home", "ins", "left",
                                "menu", "minus", "pgdwn", "pgup", "plus", "power", "print", "right", "scrlck", "shift", "space",
                                "tab", "up", "win" };
                        boolean valid = false;
                        String badKey = "null";
                        if (val.length() != 0) {
                            String seqKeyNames[] = val.split("-");
                            List<String> knownKeys = Arrays.asList(keyNames);
                            valid = true;
                            for (String k : seqKeyNames)
                                if (!knownKeys.contains(k)) {
                                    badKey = k;
                                    valid = false;
                                    break;
                                }
                        }
                        if (!valid)
                            return "Key Sequence Invalid: " + badKey;
                        return null;
                    }
                };
                userKeyDialog.setTitle("User Spec. Key");
                userKeyDialog.setMessage("Key Sequence");
                userKeyDialog.setIcon(R.drawable.about);
                userKeyDialog.show();
                // The menu closes once the dialog is shown.
                resetMenuFlags();
                menu.keepOpen = false;
                return false;
            }
            // Create Shortcut
            case 999159: {
                // The layout ids passed in order are the create button, two search controls, four
                // CPU radio buttons and the 64-bit option; ShortcutCreator performs the creation.
                menu.keepOpen = false;
                ShortcutDialog shortcutDialog = new ShortcutDialog(this, this, R.layout.dialog_shortcut,
                        "Create Shortcut",
                        new int[] { R.id.diagScButCreateSC, R.id.diagScSearch,
                                R.id.diagScImageSearch, R.id.rb386, R.id.rb486,
                                R.id.rb586, R.id.rb686, R.id.diagScX64 });
                shortcutDialog.open(new ShortcutCreator(this, shortcutDialog));
                return false;
            }
            case 999160: {
                resetMenuFlags();
                // Choose working directory
                FileChooser dlgwd = new FileChooser(this, new File(workingDir), null);
                // The chooser picks a folder. The result always ends with "/", so "/sdcard/x" is
                // stored as "/sdcard/x/", and later workingDir + name joins stay valid.
                dlgwd.folderMode = true;
                dlgwd.onFileSelected = new FileChooser.OnFileSelected() {

                    @Override
                    public void onSelected(File file) {
                        Lbochs.this.workingDir = file.getAbsolutePath();
                        if (!Lbochs.this.workingDir.endsWith("/"))
                            Lbochs.this.workingDir += "/";
                        Lbochs.this.settings.put("workingDir", Lbochs.this.workingDir);
                        Lbochs.this.configChanged = true;
                    }
                };
                dlgwd.open();
                return false;
            }
            // Networking menu
            case 999161:
                resetMenuFlags();
                networkMenu = true;
                menu.keepOpen = true;
                return true;
            // Network Card
            case 999162: {
                // External launches see only the current card. With PCI, four choices are offered;
                // without it, NONE and the ISA card.
                String ncard = config.getNetworkCard();
                String[] ncards = launchedExternally ? new String[] {ncard} :
                                 config.hasPci() ? new String[] {"NONE", "NE2000 ISA", "NE2000 PCI", "E1000 (PCI)"} :
                                               new String[] {"NONE", "NE2000 ISA"};
                ChoiceDialog ncdlg = new ChoiceDialog(this) {
                    @Override
                    public void onChosen(String value) {
                        if (value.equals(ncard))
                            return;
                        Lbochs.this.config.setNetworkCard(value);
                        Lbochs.this.configChanged = true;
                        Lbochs.this.resetMenuFlags();
                        Lbochs.this.networkMenu = true;
                        menu.refresh(true);
                    }
                };
                ncdlg.setLabeledChoices(ncards, null, ncard);
                ncdlg.setTitle("Network Card");
                ncdlg.setIcon(R.drawable.device_card);
                ncdlg.show();
                return false;
            }
            // Networking Slirp
            case 999163:
                // Host networking is set for the current card according to the checked state.
                config.setHostNetwork(config.getNetworkCard(), item.checked);
                configChanged = true;
                return false;
            // Input menu
            case 999164:
                resetMenuFlags();
                inputMenu = true;
                menu.keepOpen = true;
                return true;
            // Display Settings menu
            case 999165:
                resetMenuFlags();
                displayMenu = true;
                menu.keepOpen = true;
                return true;
            // This is the one toggle that returns true, keeping the video page open so the model
            // item appears or disappears at once.
            case 999167:
                config.setVoodooEnabled(item.checked);
                configChanged = true;
                resetMenuFlags();
                videoMenu = true;
                menu.keepOpen = true;
                return true;
            case 999168: {
                // The model defaults to voodoo1 when the config has none. External launches see
                // only the current model.
                String model = config.getVoodooOption("model", "voodoo1");
                String models[] = launchedExternally ? new String[] {model} : new String[] {"voodoo1", "voodoo2"};
                ChoiceDialog dlgModel = new ChoiceDialog(this) {
                    @Override
                    public void onChosen(String value) {
                        if (value.equals(model))
                            return;
                        try {
                            config.ini.setValue("voodoo", "model", value, null);
                        }
                        catch (ConfigEdit.MissingKeyException ignored) {
                        }
                        catch (Exception e) {
                            config.logError(e.getMessage());
                        }
                        Lbochs.this.configChanged = true;
                    }
                };
                dlgModel.setChoices(models, model);
                dlgModel.setTitle("Voodoo Card Model");
                dlgModel.setIcon(R.drawable.voodoo);
                dlgModel.show();
                return false;
            }
            case 999170: {
                // The slider works in eighths of 128. Volume 128 shows 8; choosing 5 sets 80,
                // applied immediately and saved.
                AlertDialog.Builder dlgAud = new SliderDialog(this, 0, 8, mixerVolume / 16) {
                    @Override
                    public void onValueSet(int vol) {
                        Lbochs.this.mixerVolume = vol * 16;
                        JavaInterfaceLbochs.setSdlMixerVolume(Lbochs.this.mixerVolume);
                        Lbochs.this.settings.put("sdlMixerVolume", "" + Lbochs.this.mixerVolume);
                    }
                };
                dlgAud.setTitle("Mixer Audio Volume");
                dlgAud.setMessage("SDL Mixer Audio Volume.");
                dlgAud.setIcon(R.drawable.sound);
                dlgAud.show();
                return false;
            }
            case 999172:
                fixAr43 = !fixAr43;
                SDLActivityExtItf.setScreenAR43(fixAr43);
                // Writes null when the fix is on and "false" when off. An absent key leaves the
                // default true, so initSession restores the on state.
                settings.put("fixAr43", fixAr43 ? null : Boolean.toString(fixAr43));
                return false;
            // Quantum
            case 999173: {
                // Slider range is 1 to 32. Choosing 16 removes the quantum key instead of writing
                // it.
                int cpuq = config.getCpuQuantum();
                AlertDialog.Builder dlgQ = new SliderDialog(this, 1, 32, cpuq) {
                    @Override
                    public void onValueSet(int quantum) {
                        try {
                            // 16 is the default quantum
                            if (quantum == 16)
                                config.ini.removeValue("cpu", "quantum");
                            else
                                config.ini.setValue("cpu", "quantum", "" + quantum, "ips");
                        }
                        catch (ConfigEdit.MissingKeyException ignored) {
                        }
                        catch (Exception e) {
                            config.logError(e.getMessage());
                        }
                        Lbochs.this.configChanged = true;
                    }
                };
                dlgQ.setTitle("CPU Quantum");
                dlgQ.setMessage("CPU trace length");
                dlgQ.setIcon(R.drawable.cpu);
                dlgQ.show();
                return false;
            }
            // Serial Ports
            case 999174:
                showSerialPortsDialog();
                return false;
            // Parallel Ports
            case 999175:
                showParallelPortsDialog();
                return false;
            // USB Ports
            case 999176:
                showUsbPortsDialog();
                return false;
            // Ports
            case 999177:
                resetMenuFlags();
                portsMenu = true;
                menu.keepOpen = true;
                return true;
            // Checking enables the unmapped plugin. Unchecking removes its plugin_ctrl entry and
            // logs a failed write.
            case 999178:
                if (item.checked)
                    config.setPlugin("unmapped", true);
                else {
                    try {
                        config.ini.removeValue("plugin_ctrl", "unmapped");
                    }
                    catch (IOException e) {
                        config.logError(e.getMessage());
                    }
                }
                configChanged = true;
                return false;
            // Speed unlock is a runtime toggle only; it is not saved to settings or config.
            case 999180:
                speedUnlocked = !speedUnlocked;
                JavaInterfaceLbochs.unlockSpeed(speedUnlocked);
                return true;
            default:
                return super.onMenuItemSelected(menu, item);
        }
    }

    /**
     * Builds enPpt, holding ENABLED plus parport1 and parport2 flags, and ppt, holding each port's
     * options, for the dialog. When the parallel plugin is off, only ENABLED is present and ppt
     * stays empty.
     */
    public void showParallelPortsDialog() {
        final boolean parport1Ena = config.isEnabled("parallel", false);
        Map<String, String> ppt_defParams = new LinkedHashMap<String, String>();
        ppt_defParams.put("file", null);
        Map<String, Boolean> enPpt = new LinkedHashMap<String, Boolean>();
        Map<String, Map<String, String>> ppt = new LinkedHashMap<String, Map<String, String>>();
        enPpt.put("ENABLED", parport1Ena);
        for (int p = 1; parport1Ena && p <= 2; p++) {
            String parportName = "parport" + p;
            Map<String, String> ppti = config.getOptions(parportName);
            if (ppti != null) {
                // The port's enabled value moves out of its option map into enPpt. A file key is
                // ensured so the dialog always has that field.
                Boolean en = "1".equals(ppti.get("enabled"));
                ppti.remove("enabled");
                if (ppti.get("file") == null)
                    ppti.put("file", null);
                enPpt.put(parportName, en);
            }
            else {
                enPpt.put(parportName, Boolean.FALSE);
                ppti = new LinkedHashMap<String, String>(ppt_defParams);
            }
            ppt.put(parportName, ppti);
        }
        ParallelPortsDialog portsDialog = new ParallelPortsDialog(this, this, enPpt, ppt);
        portsDialog.setItems(enPpt);
        portsDialog.setTitle(appName + " - Parallel Ports");
        portsDialog.setIcon(R.drawable.port);
        portsDialog.show();
    }

    /**
     * Same shape as the parallel ports dialog, for com1 to com4 with mode and dev fields. When
     * serial is off, only ENABLED is present.
     */
    public void showSerialPortsDialog() {
        final boolean ser1Ena = config.isEnabled("serial", false);
        Map<String, String> serpt_defParams = new LinkedHashMap<String, String>();
        serpt_defParams.put("mode", null);
        serpt_defParams.put("dev", null);
        Map<String, Boolean> enSerpt = new LinkedHashMap<String, Boolean>();
        Map<String, Map<String, String>> serpt = new LinkedHashMap<String, Map<String, String>>();
        enSerpt.put("ENABLED", ser1Ena);
        for (int s = 1; ser1Ena && s <= 4; s++) {
            String comportName = "com" + s;
            Map<String, String> serpti = config.getOptions(comportName);
            if (serpti != null) {
                Boolean en = "1".equals(serpti.get("enabled"));
                serpti.remove("enabled");
                if (serpti.get("mode") == null)
                    serpti.put("mode", null);
                if (serpti.get("dev") == null)
                    serpti.put("dev", null);
                enSerpt.put(comportName, en);
            }
            else {
                enSerpt.put(comportName, Boolean.FALSE);
                serpti = new LinkedHashMap<String, String>(serpt_defParams);
            }
            serpt.put(comportName, serpti);
        }
        SerialPortsDialog portsDialog = new SerialPortsDialog(this, this, enSerpt, serpt);
        portsDialog.setItems(enSerpt);
        portsDialog.setTitle(appName + " - Serial Ports");
        portsDialog.setIcon(R.drawable.port);
        portsDialog.show();
    }

    /**
     * usb_global holds ENABLED and, when USB is on, the usb_uhci flag. When USB is off the field
     * maps stay empty and usb_cfg may be null.
     */
    public void showUsbPortsDialog() {
        final boolean usbEnabled = config.isEnabled("usb_uhci", false);
        Map<String, Boolean> usb_global = new LinkedHashMap<String, Boolean>();
        usb_global.put("ENABLED", usbEnabled);
        Map<String, String> usb_cfg = config.getOptions("usb_uhci");
        Map<String, String> usb_cfg_fld = new LinkedHashMap<String, String>();
        Map<String, String> usb_cfg_hlp = new LinkedHashMap<String, String>();
        // The enabled value moves out of the option map into uhci_en. port1 and port2 are ensured
        // so the dialog shows at least two ports.
        if (usbEnabled) {
            Boolean uhci_en = Boolean.FALSE;
            if (usb_cfg != null) {
                uhci_en = "1".equals(usb_cfg.get("enabled"));
                usb_cfg.remove("enabled");
            }
            else {
                usb_cfg = new LinkedHashMap<String, String>();
            }
            if (usb_cfg.get("port1") == null)
                usb_cfg.put("port1", null);
            if (usb_cfg.get("port2") == null)
                usb_cfg.put("port2", null);
            // Each portN key maps to its value in usb_cfg_fld and optionsN to usb_cfg_hlp; for
            // example port2 pairs with options2.
            Set<String> uhci_ports = usb_cfg.keySet();
            for (String port : uhci_ports) {
                String p = port.toLowerCase();
                if (p.startsWith("port")) {
                    String op = "options" + p.substring(4);
                    usb_cfg_fld.put(p, usb_cfg.get(p));
                    usb_cfg_hlp.put(op, usb_cfg.get(op));
                }
            }
            usb_global.put("usb_uhci", uhci_en);
        }
        UsbPortsDialog usbPortsDialog = new UsbPortsDialog(this, this,
                usb_global, usb_cfg, usb_cfg_fld, usb_cfg_hlp);
        usbPortsDialog.setItems(usb_global);
        usbPortsDialog.setTitle(appName + " - USB Ports");
        usbPortsDialog.setIcon(R.drawable.usbport);
        usbPortsDialog.show();
    }

    /**
     * Opens the editor in help mode on the help file in internal storage. It sets launchingEditor
     * just like Edit Config.
     */
    public void showConfigHelp() {
        Intent i = new Intent(this, EditConfig.class);
        i.putExtra("viewType", "help");
        i.putExtra("helpCfgFilePath",
                getFilesDir().getAbsolutePath() + "/" +
                getResources().getString(R.string.help_cfg_file_name));
        launchingEditor = true;
        startActivity(i);
    }

    /**
     * The source is chosen in order: the intent's byte array for external launches, then the
     * shortcut icon path, then the app icon. The result is cached in notificationIcon.
     */
    public Bitmap getNotificationIcon() {
        if (notificationIcon == null) {
            if (launchedExternally && getIntent().hasExtra("notificationIcon")) {
                byte[] bitmapdata = getIntent().getByteArrayExtra("notificationIcon");
                notificationIcon = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
            }
            else if (launchedAsShortcut && getIntent().hasExtra("shortcutIconPath")) {
                String shortcutIcon = getIntent().getStringExtra("shortcutIconPath");
                // A numeric value is a resource id
                if (shortcutIcon.matches("(\\d)+")) {
                    // A numeric value is decoded as a resource. Any other value is decoded as a
                    // file and scaled to the platform's large-icon size.
                    notificationIcon = BitmapFactory.decodeResource(this.getResources(), Integer.parseInt(shortcutIcon));
                }
                else {
                    notificationIcon = BitmapFactory.decodeFile(shortcutIcon);
                    // A deleted or undecodable icon file leaves no large icon
                    if (notificationIcon != null)
                        notificationIcon = Bitmap.createScaledBitmap(notificationIcon,
                                getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                                getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), true);
                }
            }
            else
                notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.iconsmall);
        }
        return notificationIcon;
    }

    @Override
    public void onCreate(Bundle bundle) {
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            versionName = "1.0";
        }
        // A restored bundle clears both launch flags, so a re-created activity behaves as a
        // standalone launch.
        if (bundle == null) {
            launchedAsShortcut = getIntent().getBooleanExtra("shortcut", false);
            launchedExternally = getIntent().getBooleanExtra("launched", false);
        }
        else {
            launchedExternally = false;
            launchedAsShortcut = false;
        }
        keypadAvailable = true;
        keypadEnabled = true;
        // config starts on the default path; initSession rebuilds it when another file is active.
        configPath = defaultConfigPath = getDefaultConfigPath();
        appName = getAppName();
        config = new LbochsConfig(this, configPath);
        try {
            updater = new AssetInstaller(this, versionName);
        }
        catch (IOException e) {
            notifier.showFatalError(e.getMessage());
        }
        // Below Android O the query is skipped and shortcutSupported keeps its default of true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            shortcutSupported = getApplicationContext().getSystemService(ShortcutManager.class)
                    .isRequestPinShortcutSupported();
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Example: 4000000000 bytes / 1048576 gives 3814 MiB.
        totalMemMb = info.totalMem / 1048576L;
        // isFreshStart, checkInstall, installAssets and initSession read updater, config and
        // totalMemMb, so those are set before the base onCreate runs.
        super.onCreate(bundle);
    }

    /**
     * When the activity stops without finishing and the session has started, a notification and
     * keep-alive service are started if allowed, and native code is told to pause. The message
     * says "running" or "paused" depending on runInBackground.
     */
    @Override
    public void onStop() {
        if (!isFinishing()) {
            if (launchingEditor)
                launchingEditor = false;
            if (sessionStarted) {
                // While a checkpoint dialog is open, no paused notification is posted unless the
                // app runs in the background.
                if (notificationEnabled && (checkpointDialog == null || runInBackground)) {
                    Bitmap icon;
                    int drawableId;
                    String notifText;
                    String line1;
                    if (runInBackground) {
                        icon = getNotificationIcon();
                        drawableId = R.drawable.anim_notification_run;
                        line1 = appName;
                        notifText = "System running";
                    }
                    else {
                        icon = getNotificationIcon();
                        drawableId = R.drawable.back_paused;
                        line1 = appName;
                        notifText = "System paused";
                    }
                    ActivityKeepAlive.setNotification(this, icon, drawableId, line1, notifText);
                    startService(new Intent(this, ActivityKeepAlive.class));
                    keepAliveRunning = true;
                }
                // Native pause is signalled even when no notification is shown, passing whether to
                // keep running.
                JavaInterfaceLbochs.handlePause(runInBackground);
            }
        }
        super.onStop();
    }

    /**
     * Stops the keep-alive service that onStop started and resumes native code on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (keepAliveRunning) {
            stopService(new Intent(this, ActivityKeepAlive.class));
            keepAliveRunning = false;
        }
        JavaInterfaceLbochs.handleResume();
    }

    /**
     * The service is stopped so it does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        if (keepAliveRunning) {
            stopService(new Intent(this, ActivityKeepAlive.class));
            keepAliveRunning = false;
        }
        // A native side left paused in MT mode, outside background running, is resumed before
        // destruction.
        if (SDLActivity.mCurrentNativeState == SDLActivity.NativeState.PAUSED &&
              threadMode == ThreadMode.MT && !runInBackground)
            JavaInterfaceLbochs.handleResume();
        super.onDestroy();
    }

    /**
     * Removes every occurrence of workingDir, normally the prefix, so "/w/disk.img" with
     * workingDir "/w/" gives "disk.img". Null or empty gives "".
     */
    public String stripWorkingDir(String path) {
        if (path == null || path.length() == 0)
            return "";
        return path.replace(workingDir, "");
    }

    /**
     * Relative paths are joined to workingDir and absolute ones returned unchanged. Null or empty
     * returns workingDir itself, so "disk.img" gives "/w/disk.img".
     */
    public String resolvePath(String path) {
        if (path != null && path.length() != 0)
            return !path.startsWith("/") ? workingDir + path : path;
        return workingDir;
    }

    /**
     * The base flags are cleared first, then all seventeen page flags here, so at most one is set
     * by the caller afterwards.
     */
    @Override
    public void resetMenuFlags() {
        super.resetMenuFlags();
        topMenu = inputMenu = displayMenu = driveMenu = diskMenu = videoMenu =
        soundMenu = systemMenu = clockMenu = configMenu =
        hardwareMenu = inputDevicesMenu = runMenu = networkMenu = cpuMenu =
        biosMenu = portsMenu = false;
    }

}
