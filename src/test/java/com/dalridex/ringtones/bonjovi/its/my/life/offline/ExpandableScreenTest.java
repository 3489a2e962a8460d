/*
 * Starts the screen whose playlist needs expanding and checks that the first start leaves a
 * five-row list, a JSON playlist file in the files directory and a SAVED status. Clicking refresh
 * must then broadcast PLAYLIST_EXPANDED again, leaving the row count and the status as they were.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio320233's playlist holds an .m3u entry: the screen loads, expands and saves it through its manager. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableScreenTest {

    /**
     * Manager broadcast actions are scoped by screen name; the loop only appends the suffix.
     */
    private static final String BROADCAST = "com.dalridex.ringtones.bonjovi.its.my.life.offline.Audio320233.PlaylistManager.broadcast.";

    @Test
    public void firstStartExpandsAndSavesThenRefreshExpandsAgain() {
        ScreenDriver driver = new ScreenDriver();
        Audio320233 screen = driver.start(Audio320233.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        // Row 4 is the fifth and last row.
        assertEquals("Wanted Dead Or Alive 5", ScreenDriver.text(ScreenDriver.row(screen, 4), R.id.title));
        assertTrue(new File(screen.getFilesDir(), "Audio320233_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio320233_PlaylistManager.readStatus(screen));

        // Cleared so that the scan below only sees broadcasts caused by the refresh.
        shadowOf(driver.app).clearBroadcastIntents();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        driver.pump();
        boolean expanded = false;
        for (Intent sent : shadowOf(driver.app).getBroadcastIntents())
            expanded |= (BROADCAST + "PLAYLIST_EXPANDED").equals(sent.getAction());
        assertTrue(expanded);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio320233_PlaylistManager.readStatus(screen));
    }
}
