/*
 * Runs SetRingtoneService directly, with an intent that carries an AudioItem, an asset folder and
 * a ringtone type, and treats the action of the first broadcast it sends as the outcome. One test
 * sets the ringtone, then the alarm, checking that each leaves the other type unset and that the
 * alarm's media row is flagged as an alarm. A folder that does not exist must broadcast an error
 * and leave the notification default unset.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix for the extra names and the broadcast actions.
     */
    private static final String P = "com.dalridex.ringtones.bonjovi.its.my.life.offline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private String set(String folder, int type) {
        // Clearing makes get(0) this call's broadcast; if the service sends none, get(0) throws.
        shadowOf(app).clearBroadcastIntents();
        AudioItem item = new AudioItem("track_2.wav", "Its My Life 2", "", StreamType.FILE);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs onHandleIntent synchronously, so every broadcast is recorded before
        // the read below.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return shadowOf(app).getBroadcastIntents().get(0).getAction();
    }

    @Test
    public void setsTheDefaultRingtoneAndAlarmOrBroadcastsError() {
        String folder = "Audio313810/playlist_792606_671848_313810";
        assertEquals(P + "RINGTONE_SET", set(folder, RingtoneManager.TYPE_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // Setting the ringtone must not set the alarm default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        assertEquals(P + "RINGTONE_SET", set(folder, RingtoneManager.TYPE_ALARM));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The alarm's media row must carry IS_ALARM 1 and IS_RINGTONE 0.
        try (Cursor c = app.getContentResolver().query(alarm, new String[]{MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.MediaColumns.SIZE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(0, c.getInt(1));
        }

        // The folder "none" is absent from the assets, so the service must report ERROR and set
        // nothing.
        assertEquals(P + "ERROR", set("Audio313810/none", RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
