/*
 * Launches every activity this package lists for ACTION_MAIN with CATEGORY_LAUNCHER, as a launcher
 * would, then checks and prints each screen's first state. For each entry Robolectric builds the
 * activity from an explicit copy of the launch intent, and a ServiceHost runs the service work the
 * screen started. show() then reads the rows from the RecyclerView's AudioListAdapter and prints
 * the title, rows, now-playing text, times and control states. Audio556030 must list its bundled
 * titles in resource order and the other entry must show three rows. Both must start with no
 * track, the play control visible and the repeat indicator laid out inside the screen width.
 */
package com.zenmelio.alanwalker.hitss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as Android does, from the launcher entries of its manifest, and prints what each
 * screen shows. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchTest {

    @Test
    public void launcherEntriesOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Created before any screen exists, so the services each screen starts or binds are run by
        // this host when runStartedServices is called below.
        ServiceHost host = new ServiceHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly two launcher activities are expected, so adding or removing one in the manifest
        // fails here before any screen is built.
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            // Copies the action, category and package from main and adds the component, so each
            // activity gets an explicit launcher intent.
            Intent launch = new Intent(main).setClassName(app, entry.activityInfo.name);
            // asSubclass throws ClassCastException if a manifest entry names a class that is not
            // an Activity; setup() drives the activity through create, start and resume so its
            // views are laid out before they are read.
            Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch)
                    .setup().get();
            host.runStartedServices();
            List<String> rows = show(screen);
            if (screen instanceof Audio556030) {
                assertEquals("Hits", screen.getTitle().toString());
                assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio556030_track_titles)), rows);
            } else {
                assertEquals("Playlist", screen.getTitle().toString());
                // The second screen's rows are only counted, not compared by title.
                assertEquals(3, rows.size());
            }
            assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
            assertTrue(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
            View repeat = screen.findViewById(R.id.indicator_repeat);
            // A width above zero shows the indicator was measured; right() adds that width to its
            // on-screen x, and at 360dp wide the sum must not pass widthPixels.
            assertTrue(repeat.getWidth() > 0 && right(repeat) <= screen.getResources().getDisplayMetrics().widthPixels);
        }
    }

    /** Prints the screen's title, track rows and controls, and returns the rows' titles. */
    private static List<String> show(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        List<String> rows = new ArrayList<>();
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle() + "\n");
        // A null adapter ends the loop at once, so such a screen returns an empty list and prints
        // only its header and controls.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            rows.add(item.title);
            // Rows are numbered from 1; a null description adds nothing, while an empty one still
            // adds the dash.
            out.append("  ").append(i + 1).append(". ").append(item.title)
                    .append(item.description != null ? " - " + item.description : "").append('\n');
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The line reports PLAY while the play control is visible and PAUSE otherwise, and shows
        // whether the seek bar is enabled.
        out.append("  now playing: ").append(text(screen, R.id.track_title))
                .append("  [").append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total)).append("]")
                .append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  PLAY" : "  PAUSE")
                .append(seekBar.isEnabled() ? "  seek bar on" : "  seek bar off");
        System.out.println(out);
        return rows;
    }

    /** The view's right edge on the screen, in pixels. */
    private static int right(View view) {
        int[] place = new int[2];
        view.getLocationOnScreen(place);
        // place[0] is the left edge's x in screen pixels, so a view at x 40 that is 48 wide gives
        // 88.
        return place[0] + view.getWidth();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the screen has no view with that id.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
