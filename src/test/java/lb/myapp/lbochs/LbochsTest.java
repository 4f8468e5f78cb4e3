/*
 * Drives the Lbochs activity under Robolectric the way a user would. `start` builds the activity
 * from an intent, then waits until the core reports a session start or the activity begins
 * finishing. Every input helper (`key`, `tap`, `ok`) idles the main looper afterwards, so posted
 * work and dialog callbacks run before the next assertion. `click` and `item` read
 * `app.activeDialog`, so `menu` has to open it first. `alert`, `dialog` and `toast` return
 * whatever Robolectric recorded last, which is the window opened by the step before. `bxrc` reads
 * the config file from disk again on each call.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.ui.AppMenu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts Lbochs as the launcher does and works it as a user: keys, menu, dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class LbochsTest {

    /**
     * Kept after `start` so that `restart` and the tests can drive pause, stop and destroy on the
     * same activity.
     */
    protected ActivityController<Lbochs> controller;
    protected Lbochs app;

    protected static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    protected Lbochs start() {
        return start(launcher());
    }

    /** Starts the app with this intent and waits for the core's session start. */
    protected Lbochs start(Intent intent) {
        controller = Robolectric.buildActivity(Lbochs.class, intent).setup();
        app = controller.get();
        // Runs at most 200 rounds of a 10 ms sleep plus a looper idle, which is about two seconds.
        // It stops early once `sessionStarted` is set or the activity is finishing (for example
        // after an install error), and it returns without failing if neither happens.
        for (int i = 0; i < 200 && !app.sessionStarted && !app.isFinishing(); i++) {
            sleep();
            idle();
        }
        return app;
    }

    /** Ends this start and starts the app again, as a user does. */
    protected Lbochs restart() {
        // The old instance is destroyed before a new one is built; files written during the first
        // run stay on disk, so the new start sees them.
        controller.pause().stop().destroy();
        return start();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep() {
        try {
            Thread.sleep(10);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected void key(int code) {
        // Both a down and an up event are sent, so a handler reacting to either edge sees a full
        // key press.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** Opens the menu with the back key and chooses each title in turn. */
    protected AppMenu menu(String... titles) {
        key(KeyEvent.KEYCODE_BACK);
        for (String title : titles)
            click(title);
        // After the last click this is the menu level that click reached; with no titles it is the
        // top level opened by back.
        return app.activeDialog;
    }

    protected AppMenu.Item item(String title) {
        for (AppMenu.Item item : app.activeDialog.items)
            if (item.title.equals(title))
                return item;
        // Null when no item at the current level has that title; `click` turns that into a named
        // assertion failure.
        return null;
    }

    /** Taps a menu item by its title. */
    protected void click(String title) {
        AppMenu menu = app.activeDialog;
        // `contains(null)` is false for a missing title, so the test fails with the title in its
        // message instead of tapping index -1.
        assertTrue("no menu item " + title, menu.items.contains(item(title)));
        tap(menu.list, menu.items.indexOf(item(title)));
    }

    protected static void tap(ListView list, int position) {
        // A row view is built from the adapter because `performItemClick` needs one; the position
        // is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    protected static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the entry of the latest list dialog whose text starts with label. */
    protected static void choose(String label) {
        ListView list = alert().getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getItem(i).toString().startsWith(label)) {
                tap(list, i);
                return;
            }
        throw new AssertionError("no entry " + label);
    }

    /** Types text into the latest alert's field and presses OK. */
    protected static void enter(String text) {
        AlertDialog dialog = alert();
        // Finds the first `EditText` in the alert's view tree, sets its text, then presses the
        // positive button.
        edit(dialog.getWindow().getDecorView()).setText(text);
        ok(dialog);
    }

    protected static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Searches depth-first and returns the first `EditText` found, or null if the tree has none.
     */
    protected static EditText edit(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String bxrc() {
        try {
            // Decoded with the platform default charset; an I/O error is rethrown unchecked so
            // tests need not declare it.
            return new String(Files.readAllBytes(new File(app.configPath).toPath()));
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
