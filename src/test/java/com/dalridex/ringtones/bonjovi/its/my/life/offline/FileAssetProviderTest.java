/*
 * Checks the content provider that serves bundled assets, addressed as its authority followed by
 * the asset path. One test queries the display name and size and opens a descriptor, all matching
 * the asset's own length. The other test expects FileNotFoundException with the message "Unable to
 * open " plus the URI for an absent asset.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.FileNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    private static final String BASE = "content://com.dalridex.ringtones.bonjovi.its.my.life.offline.provider.FileAssetProvider/";
    private static final String PHOTO = "Gallery152881/gallery_792606_671848_152881/photo_1.jpg";

    @Test
    public void servesAnAssetThroughItsAuthority() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // openFd only works on assets stored uncompressed, so this expected size relies on the
        // photo being packaged that way.
        long size = RuntimeEnvironment.getApplication().getAssets().openFd(PHOTO).getLength();
        try (Cursor c = resolver.query(Uri.parse(BASE + PHOTO), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The display name is the last path segment of the asset path.
            assertEquals("photo_1.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(size, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(Uri.parse(BASE + PHOTO), "r")) {
            assertEquals(size, afd.getLength());
        }
    }

    @Test
    public void missingAssetThrowsFileNotFoundWithItsMessage() throws Exception {
        Uri missing = Uri.parse(BASE + "Gallery152881/none.jpg");
        try {
            RuntimeEnvironment.getApplication().getContentResolver().openAssetFileDescriptor(missing, "r");
            // Reaching this line means the missing asset was opened without an exception.
            fail();
        } catch (FileNotFoundException e) {
            assertEquals("Unable to open " + missing, e.getMessage());
        }
    }
}
