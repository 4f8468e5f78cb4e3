/*
 * Starts the app and prints the title and message of every dialog shown during start, then the
 * session flag and config path. It then opens the top menu with the back key and prints each item,
 * marking submenus with ">"; its only assertion is that the menu is open.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import app.ui.AppMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The README's start: launches Lbochs as the launcher does and prints what shows. */
public class StartExample extends LbochsTest {

    @Test
    public void startAndOpenMenu() {
        start();
        for (Dialog d : ShadowDialog.getShownDialogs())
            System.out.println("Alert: " + shadowOf((AlertDialog) d).getTitle() + ": "
                    + shadowOf((AlertDialog) d).getMessage());
        System.out.println("Session started: " + app.sessionStarted + ", config " + app.configPath);
        menu();
        System.out.println("Menu (back key):");
        for (AppMenu.Item item : app.activeDialog.items)
            System.out.println("  " + item.title + (item.hasSubMenu ? " >" : ""));
        assertTrue(app.activeDialog.isOpen);
    }
}
