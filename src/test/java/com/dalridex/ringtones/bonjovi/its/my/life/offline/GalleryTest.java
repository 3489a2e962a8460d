/*
 * These tests cover the photo grid screen and its detail screen: one cell per photo, tapping a
 * cell to open it, the options menu entries that lead to the other screens, and the wallpaper and
 * share actions of the context menu. setUp builds a fully set-up gallery for each test.
 * contextMenu builds a cell's context menu and selects every item in one group id. The wallpaper
 * tests call storage() first, so the copied file can be registered with a media store that accepts
 * file paths.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Asset folder of the four photos, named photo_1.jpg upward, in grid order.
     */
    private static final String FOLDER = "Gallery152881/gallery_792606_671848_152881/";

    private final Application app = RuntimeEnvironment.getApplication();
    private Gallery152881 gallery;

    @Before
    public void setUp() {
        gallery = Robolectric.buildActivity(Gallery152881.class).setup().get();
    }

    private View cell(int position) {
        return ScreenDriver.row(gallery, position);
    }

    /**
     * Selects every item in the given group, not just the first; the tests use group 1 for
     * wallpaper and group 3 for share.
     */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        cell(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group)
                gallery.onContextItemSelected(item);
        }
    }

    @Test
    public void gridShowsACellPerPhotoWithItsThumbnail() throws Exception {
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        assertEquals(4, grid.getAdapter().getItemCount());
        ImageView thumbnail = (ImageView) cell(3).findViewById(R.id.thumbnail);
        TrackInfoTest.await(() -> thumbnail.getDrawable() != null);
        // Converts the drawable's intrinsic pixel width back to dp as px * 160 / densityDpi. At
        // 160 dpi a 64 px width gives 64; at 320 dpi, 128 px gives 64. Either way the thumbnail is
        // 64 dp wide.
        assertEquals(64, thumbnail.getDrawable().getIntrinsicWidth() * 160 / gallery.getResources().getDisplayMetrics().densityDpi);
    }

    @Test
    public void tappingACellOpensThatPhoto() throws Exception {
        cell(2).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Gallery152881_Content.class.getName(), opened.getComponent().getClassName());
        // The tapped position travels in the index_position extra.
        assertEquals(2, opened.getIntExtra("index_position", -1));
        Gallery152881_Content content = Robolectric.buildActivity(Gallery152881_Content.class, opened).setup().get();
        ImageView photo = (ImageView) content.findViewById(R.id.photo);
        // The photo may arrive later, so the test waits until the view has a drawable.
        TrackInfoTest.await(() -> photo.getDrawable() != null);
    }

    /** A device whose pictures folder and media store take the wallpaper's copy. */
    private LegacyMediaStore storage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    @Test
    public void eachScreensMenuEntryOpensItsScreen() throws Exception {
        // Class names of the linked screens, in the order their menu entries must appear.
        String[] screens = gallery.getParentClassNamesArray();
        PackageManager pm = app.getPackageManager();
        // The same check runs on an audio screen and on the gallery, so both build the same screen
        // entries.
        for (Activity screen : new Activity[]{new ScreenDriver().start(Audio313810.class).get(), gallery}) {
            MenuBuilder menu = new MenuBuilder(screen);
            screen.onCreateOptionsMenu(menu);
            int entries = 0;
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Only group 1000 holds screen links; other menu items are skipped.
                if (item.getGroupId() != 1000)
                    continue;
                screen.onOptionsItemSelected(item);
                ComponentName opened = shadowOf(app).getNextStartedActivity().getComponent();
                assertEquals(screens[entries++], opened.getClassName());
                // Each entry's title must equal the label of the activity it opens.
                assertEquals(pm.getActivityInfo(opened, 0).loadLabel(pm), item.getTitle());
            }
            // Equal counts mean every listed screen has exactly one entry.
            assertEquals(screens.length, entries);
        }
    }

    @Test
    public void wallpaperCopiesThePhotoToPicturesAndOffersIt() throws Exception {
        LegacyMediaStore media = storage();
        contextMenu(1, 1);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bon Jovi Tone/wallpaper.jpg");
        assertTrue(copy.exists());
        byte[] photo;
        try (InputStream in = app.getAssets().open(FOLDER + "photo_2.jpg")) {
            photo = in.readAllBytes();
        }
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));
        // The media store's first inserted row is the copy's absolute path.
        assertEquals(copy.getAbsolutePath(), media.paths.get(0));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent offer = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.ATTACH_DATA", offer.getAction());
        assertEquals("image/*", offer.getType());
        // LegacyMediaStore numbers rows by list size, so the first insert yields id 1 and the URI
        // ends in /1.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", offer.getData().toString());
    }

    @Test
    public void shareOffersThePhotoThatTheProviderServes() throws Exception {
        // Sharing needs no storage() setup: the stream is a content URI, and reading it through
        // the resolver must give photo_1.jpg's bytes, the photo at position 0.
        contextMenu(0, 3);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        byte[] photo;
        try (InputStream in = app.getAssets().open(FOLDER + "photo_1.jpg")) {
            photo = in.readAllBytes();
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void wallpaperOpensThePickerWhenNothingTakesTheChooser() {
        storage();
        ComponentName picker = new ComponentName("wallpaper.picker", "wallpaper.picker.PickActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(picker, filter);
        // With checkActivities on, a start that no activity resolves is refused. The only intent
        // recorded must therefore be the SET_WALLPAPER one the picker resolves.
        shadowOf(app).checkActivities(true);
        contextMenu(1, 1);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(app).getNextStartedActivity().getAction());
    }
}
