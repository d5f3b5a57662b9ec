/*
 * Tests the playlist screen's track list by starting Audio556030 under Robolectric and reading the
 * RecyclerView it builds. Every test relies on startScreen having laid the list out, because rows
 * exist only after a measure and layout pass. Playback is checked through the service intents the
 * screen starts, which playedTracks drains from the application's queue. The play marker and cache
 * status are checked by changing the playlist or the cache service and then rebinding rows with
 * notifyDataSetChanged followed by layout.
 */
package com.zenmelio.alanwalker.hitss;

import static com.zenmelio.alanwalker.hitss.ServiceHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The track rows of the playlist screen, driven through Audio556030 as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRowsTest {

    private static final String PLAY = "com.zenmelio.alanwalker.hitss.audio.action.PLAY";
    private static final String TRACK_INDEX = "com.zenmelio.alanwalker.hitss.extra.TRACK_INDEX";

    private Application app;
    private AudioCacheService cacheService;
    private RecyclerView recycler;

    @Before
    public void startScreen() {
        app = RuntimeEnvironment.getApplication();
        // Kept so a test can set a cache status that the adapter then reads when it binds a row.
        cacheService = new ServiceHost().service(AudioCacheService.class);
        Audio556030 screen = Robolectric.buildActivity(Audio556030.class).setup().get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        layout();
    }

    private void layout() {
        // Runs pending main-looper work first, so adapter changes posted before this call are
        // reflected in the pass that follows.
        idle();
        // Fixed exact specs of 480 by 800 give the list enough room to lay out every row, so
        // getChildAt(i) matches adapter position i.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) recycler.getAdapter();
    }

    private String text(int row, int id) {
        return ((TextView) recycler.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The intents the screen started, PLAY ones only, as their TRACK_INDEX. */
    private List<Integer> playedTracks() {
        List<Integer> tracks = new ArrayList<>();
        Intent intent;
        // Each call removes the intent it returns, so the loop empties the queue, and a later call
        // sees only services started after this one. A PLAY intent without the extra is recorded
        // as -1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PLAY.equals(intent.getAction())) {
                tracks.add(intent.getIntExtra(TRACK_INDEX, -1));
            }
        }
        return tracks;
    }

    @Test
    public void rowsShowTitlesAndDescriptions() {
        String[] titles = app.getResources().getStringArray(R.array.Audio556030_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio556030_track_descriptions);
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(i, R.id.row_title));
            assertEquals(descriptions[i], text(i, R.id.row_description));
        }
    }

    @Test
    public void tapStartsThatTrack() {
        // Discards the intents started while the screen was set up, so only the tap's intents are
        // checked.
        playedTracks();
        recycler.getChildAt(1).performClick();
        idle();
        assertEquals(List.of(1), playedTracks());
    }

    @Test
    public void longPressOffersMenuAndChoiceReachesHandler() {
        // performLongClick returns true only if a listener handled the press, which proves the row
        // has a long-click handler.
        assertTrue(recycler.getChildAt(2).performLongClick());
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ListAdapter items = dialog.getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        int playNext = -1;
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            // Every entry of the menu carries item id 2, while the group id is what tells the
            // entries apart.
            assertEquals(2, item.getItemId());
            groups.add(item.getGroupId());
            if (item.getGroupId() == 14) {
                playNext = i;
            }
        }
        // Pins both the set of entries and their order, so adding, removing or reordering a menu
        // entry fails this test.
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 13, 14, 15, 16, 17, 18, 19), groups);

        // "Play next" reaches onContextItemSelected, which plays the long-pressed track.
        playedTracks();
        // Clicks by position, using the index found for group 14 rather than a fixed offset.
        shadowOf(dialog).clickOnItem(playNext);
        idle();
        assertEquals(List.of(2), playedTracks());
    }

    @Test
    public void adapterHoldsOnlyItsPlaylist() {
        AudioListAdapter adapter = adapter();
        assertEquals(app.getResources().getStringArray(R.array.Audio556030_track_titles)[1], adapter.getItem(1).title);
        // An index out of range on either side returns null rather than throwing.
        assertNull(adapter.getItem(-1));
        assertNull(adapter.getItem(3));

        // The 033 arrays hold one playlist-file entry; the rows are replaced by that one track.
        Playlist other = new Playlist.PlaylistExpander(app).withTracks(app, R.array.Audio556033_track_files,
                R.array.Audio556033_track_titles, R.array.Audio556033_track_descriptions,
                R.array.Audio556033_track_types).build();
        adapter.setPlaylist(other);
        // setPlaylist alone does not create the new views, and the layout pass is what rebuilds
        // the children counted below.
        layout();
        assertEquals(1, recycler.getChildCount());
        assertEquals(app.getResources().getStringArray(R.array.Audio556033_track_titles)[0], text(0, R.id.row_title));
        assertNull(adapter.getItem(1));
    }

    private int marker(int row) {
        ImageView view = (ImageView) recycler.getChildAt(row).findViewById(R.id.row_play_state);
        // Yields 0 for a hidden marker, which can never equal a real drawable resource id.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void markerFollowsPlaylistState() {
        Playlist playlist = new Playlist.PlaylistExpander(app).withTracks(app, R.array.Audio556030_track_files,
                R.array.Audio556030_track_titles, R.array.Audio556030_track_descriptions,
                R.array.Audio556030_track_types).build();
        playlist.setCurrentIndex(1);
        // The state is a plain field that is read when a row is bound, so views already shown only
        // change after the rebind below.
        playlist.state = AudioService.State.Playing;
        adapter().setPlaylist(playlist);
        layout();
        assertEquals(0, marker(0));
        // Only the current index shows a marker; Playing shows the play icon, Paused shows the
        // pause icon, and Stopped hides it.
        assertEquals(R.drawable.ic_play_black_24dp, marker(1));
        assertEquals(0, marker(2));

        playlist.state = AudioService.State.Paused;
        adapter().notifyDataSetChanged();
        layout();
        assertEquals(R.drawable.ic_pause_black_24dp, marker(1));

        playlist.state = AudioService.State.Stopped;
        adapter().notifyDataSetChanged();
        layout();
        assertEquals(0, marker(1));
    }

    @Test
    public void downloadStateShowsWhenTheCacheServiceKnowsIt() {
        // Before any status is set, the cache service knows nothing about row 0, so its status
        // view stays hidden.
        View status = recycler.getChildAt(0).findViewById(R.id.row_cache_status);
        assertEquals(View.GONE, status.getVisibility());

        // The status is looked up by the track's uri. Marking row 0 as downloading leaves row 1
        // hidden, and the label shows the enum constant's name.
        cacheService.setItemStatus(adapter().getItem(0).uri, CacheItem.CacheItemStatus.DOWNLOADING);
        adapter().notifyDataSetChanged();
        layout();
        // Looked up again after the rebind, since the earlier reference may belong to a view that
        // was replaced.
        status = recycler.getChildAt(0).findViewById(R.id.row_cache_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("DOWNLOADING", ((TextView) status).getText().toString());
        assertEquals(View.GONE, recycler.getChildAt(1).findViewById(R.id.row_cache_status).getVisibility());
    }
}
