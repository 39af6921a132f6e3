/*
 * Prints to standard output instead of asserting, using Host to drive the services each screen
 * starts, and ScreensTest's screen list and dialog check to find what a tap shows.
 */
package com.nordeto.abbamusiclife;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, under Robolectric as the host: opens each of the six screens, runs every service
 * that the app starts, prints what each screen lists, taps its first track and prints the info it
 * shows. Its audio comes from the stub audio server on localhost:8000 (see the README). The
 * default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (Class<? extends AudioScreen> screenClass : ScreensTest.SCREENS) {
            // setup takes the activity through its lifecycle until visible; runServices then
            // finishes the work it started.
            AudioScreen screen = Robolectric.buildActivity(screenClass).setup().get();
            host.runServices();
            System.out.println("== " + screen.getTitle());
            ListView list = screen.getListView();
            ListAdapter tracks = list.getAdapter();
            // A screen whose adapter is null prints no tracks and is skipped below.
            for (int i = 0; (tracks != null) && (i < tracks.getCount()); i++) {
                System.out.println("  " + tracks.getItem(i));
            }
            if ((tracks == null) || tracks.isEmpty()) {
                continue;
            }
            // Clears dialogs and toasts left by earlier screens, so the wait below sees only this
            // tap's result.
            ShadowAlertDialog.reset();
            ShadowToast.reset();
            list.performItemClick(null, 0, 0);
            // Waits, for up to ten seconds, until the info dialog shows or a toast appears.
            host.waitFor(() -> (ScreensTest.infoDialog() != null) || (ShadowToast.getLatestToast() != null));
            AlertDialog info = ScreensTest.infoDialog();
            if (info != null) {
                System.out.println("  tapped the first track: " + shadowOf(info).getTitle());
                // Indents every line of the message so it sits under the title.
                System.out.println("    " + String.valueOf(shadowOf(info).getMessage()).replace("\n", "\n    "));
            } else {
                System.out.println("  tapped the first track: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
