/*
 * Finds the launcher activity through the package manager and starts it with ScreenDriver. It can
 * then follow the screens menu to another activity. Finally it prints the list rows and the
 * now-playing state, and draws the decor view into a PNG.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would, under Robolectric: opens the launcher screen
 * (or, with -Dscreen=NAME, the screen of that name through its screens menu),
 * prints what it shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(driver.app.getPackageName());
        // Takes the first launcher match; get(0) throws when none resolves.
        ResolveInfo launcher = driver.app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity screen = driver.start(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).get();
        // An empty property, or the launcher's own class name, skips the menu step.
        String wanted = System.getProperty("screen", "");
        if (!wanted.isEmpty() && !screen.getClass().getSimpleName().equals(wanted)) {
            MenuBuilder menu = new MenuBuilder(screen);
            screen.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                String[] screens = ((AndromoActivity) screen).getParentClassNamesArray();
                // Screen items use group 1000 with id 1000 plus an index into
                // getParentClassNamesArray; id 1002 maps to screens[2] and is chosen when it ends
                // in "." plus the wanted name.
                if (item.getGroupId() == 1000 && screens[item.getItemId() - 1000].endsWith("." + wanted)) {
                    System.out.println("Menu: " + item.getTitle());
                    screen.onOptionsItemSelected(item);
                }
            }
            // Under Robolectric the selection only records the started intent, so that activity is
            // started here; if no item matched, no intent is recorded and the read fails.
            Intent opened = Shadows.shadowOf(driver.app).getNextStartedActivity();
            screen = driver.start(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class)).get();
        }
        System.out.println("Screen: " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        if (list != null) {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                TextView title = (TextView) ScreenDriver.row(screen, i).findViewById(R.id.title);
                System.out.println("  row " + i + ": " + (title != null ? title.getText() : "photo"));
            }
            // Only screens with a track_title view are driven as players: the first row is
            // clicked, and pump runs pending work before the title and player state are read.
            if (screen.findViewById(R.id.track_title) != null) {
                ScreenDriver.row(screen, 0).performClick();
                driver.pump();
                System.out.println("Now playing: " + ScreenDriver.text(screen.getWindow().getDecorView(), R.id.track_title)
                        + " (" + driver.audioService.getPlayerState() + ")");
            }
        }
        // Fifty 10 ms sleeps, each followed by a pump, give image loading about half a second to
        // finish.
        for (int i = 0; i < 50; i++) { // lets the images decode
            Thread.sleep(10);
            driver.pump();
        }
        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly its current size, so the bitmap of
        // that size gets a complete layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named after the activity class, so each screen gets its own file and reruns overwrite
        // it.
        File file = new File("target/screenshot-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
