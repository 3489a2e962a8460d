/*
 * Runs one set of user-level checks against each of five audio screen classes, each loaded by its
 * simple name from this test's package. setUp gives every test a fresh ScreenDriver and started
 * screen, along with the title and description string arrays for that screen name. Tests act
 * through views and context menus and then call driver.pump, so that started services have
 * finished before the assertions read the audio service or the views. The expected values come
 * from those arrays, indexed by row position.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of each audio screen, run through the screen as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * "{0}" labels each run with the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio313810"},
                {"Audio313811"},
                {"Audio313812"},
                {"Audio320211"},
                {"Audio320233"},
        });
    }

    private final String name;
    private final Class<? extends Activity> screenClass;
    private ScreenDriver driver;
    private Activity screen;
    private String[] titles;
    private String[] descriptions;

    @SuppressWarnings("unchecked")
    public ScreenTest(String name) throws ClassNotFoundException {
        this.name = name;
        // The same name also keys the resource arrays and the asset folder used below.
        this.screenClass = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
    }

    @Before
    public void setUp() {
        driver = new ScreenDriver();
        screen = driver.start(screenClass).get();
        // Resource ids come from PlaylistTest.array for this screen name and the kind of array.
        titles = screen.getResources().getStringArray(PlaylistTest.array(screen, name, "titles"));
        descriptions = screen.getResources().getStringArray(PlaylistTest.array(screen, name, "descriptions"));
    }

    private void click(int id) {
        // performClick runs the listener at once; pump then runs whatever it started.
        screen.findViewById(id).performClick();
        driver.pump();
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    private void contextMenu(int position, int group) {
        // The menu is filled by the row's own context-menu creation, as a long press would fill
        // it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenDriver.row(screen, position).createContextMenu(menu);
        // If several items share the group, the last one wins; if none matches, picked stays null
        // and is passed to onContextItemSelected as null.
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                picked = menu.getItem(i);
        screen.onContextItemSelected(picked);
        driver.pump();
    }

    @Test
    public void listShowsTheTracks() {
        // The asset folder is built from the name: "Audio313810" gives substring(5) "313810", so
        // the folder is "Audio313810/playlist_792606_671848_313810".
        Playlist tracks = PlaylistTest.fromScreenArrays(screen, name + "/playlist_792606_671848_" + name.substring(5), name);
        // The adapter's item count must equal the playlist size, and each row's title must match
        // in order.
        assertEquals(tracks.size(), ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < tracks.size(); i++)
            assertEquals(tracks.getItem(i).title, ScreenDriver.text(ScreenDriver.row(screen, i), R.id.title));
    }

    @Test
    public void tappingARowPlaysIt() {
        // Position 1 is the second track, so titles[1] is expected everywhere.
        ScreenDriver.row(screen, 1).performClick();
        driver.pump();
        assertTrue(driver.audioService.isPlaying());
        assertEquals(titles[1], driver.audioService.getCurrentItem().title);
        // Searching the decor view covers the whole window, not only the content view.
        assertEquals(titles[1], ScreenDriver.text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void receiversTakeOnlyThisAppsBroadcasts() throws Exception {
        String permission = screen.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        // The permission must be signature-level as the package manager reports it.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, screen.getPackageManager().getPermissionInfo(permission, 0).protectionLevel);
        int screensReceivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(driver.app).getRegisteredReceivers())
            if (receiver.broadcastReceiver.getClass().getEnclosingClass() == screenClass) {
                assertEquals(permission, receiver.broadcastPermission);
                screensReceivers++;
            }
        assertEquals(3, screensReceivers);
    }

    @Test
    public void playPauseNextAndPreviousButtons() {
        click(R.id.play);
        assertTrue(driver.audioService.isPlaying());
        assertEquals(titles[0], driver.audioService.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(driver.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Advancing the clock 600 ms while paused must leave the current-time view hidden at that
        // moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("paused time blinks", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(driver.audioService.isPlaying());
        // Once playback resumes, the time view must still be visible after 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("playing time stands", View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // next moves from track 0 to 1, and prev returns to 0 and updates the title view.
        click(R.id.next);
        assertEquals(titles[1], driver.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], driver.audioService.getCurrentItem().title);
        assertEquals(titles[0], ScreenDriver.text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeAndKeepTheModes() {
        click(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());

        // Restarting the screen with the same driver reuses the same service instances, so the
        // modes set above must survive. The following clicks must move repeat from ONE_TRACK to
        // ALL_TRACKS and shuffle back to SEQUENTIAL.
        screen = driver.start(screenClass).get();
        click(R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audioService.getShuffleMode());
    }

    @Test
    public void ringtoneEntrySetsTheDefaultRingtone() {
        // Both permissions and mounted storage are granted, so only the ringtone entry itself
        // decides the outcome.
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 1 is the ringtone entry; the default ringtone must be set afterwards.
        contextMenu(2, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withNoExternalStorageRingtoneOnlyToasts() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // With storage removed, the same entry must only show a toast and leave the default unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, 1);
        // The expected text is the no-storage format string filled with the ringtone label.
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTracksText() {
        // Group 4 is the share entry; the first activity started must be a send whose text
        // contains the title.
        contextMenu(1, 4);
        Intent sent = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
    }

    @Test
    public void trackInfoShowsTitleAndDescription() throws Exception {
        // Group 6 opens the info dialog, which fills in asynchronously, so await polls until it is
        // showing with its title view present.
        contextMenu(2, 6);
        TrackInfoTest.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(titles[2], ScreenDriver.text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(descriptions[2], ScreenDriver.text(dialog.getWindow().getDecorView(), R.id.description_text));
    }
}
