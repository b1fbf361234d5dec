/*
 * Checks the launch path and the category list. StartActivity's intent must open MainActivity with
 * the expected root, and each category-list type must open its own search screen. MainActivity's
 * menu must toggle HD, open the config and gallery screens, share the app and report a missing
 * market app. TestSupport builds the screens the way the launcher does.
 */
package com.ixribex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.ListView;

import com.ixribex.gallery.*;
import com.ixribex.japanimagegallery.StartActivity;
import com.ixribex.wallpaper.ConfigActivity;
import com.ixribex.wallpaper.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Also the README's start command: prints what the first screen shows. */
    @Test
    public void launcherOpensCategoryListAndReadMeOnFirstRunOnly() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TestSupport.ROOT, next.getStringExtra("root"));
        // StartActivity must close itself right after starting MainActivity.
        assertTrue(start.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.listViewCategory);
        StringBuilder shown = new StringBuilder(main.getString(R.string.app_name) + "\n");
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.append("  ").append(list.getAdapter().getItem(i)).append('\n');
        System.out.print(shown);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Tokyo", list.getAdapter().getItem(2));

        // A first run of MainActivity shows the read-me dialog.
        Dialog readMe = ShadowDialog.getLatestDialog();
        assertTrue(readMe.isShowing());
        ((AlertDialog) readMe).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.main(-1);
        assertSame(readMe, ShadowDialog.getLatestDialog());
    }

    @Test
    public void categoryTapOpensTheScreenOfItsType() {
        Class<?>[] screens = {GoogleImageVideoActivity.class, BingImageActivity.class, GoogleImageActivity.class,
                BaiduImageActivity.class, GoogleImageVideoNewsActivity.class, GoogleImageNewsActivity.class};
        for (int type = 0; type < screens.length; type++) {
            // Category 3 of every type is expected to carry SearchKey "kyoto" and KEYBASE "japan "
            // with its trailing space.
            Intent intent = TestSupport.tap(type, 3);
            assertEquals(screens[type].getName(), intent.getComponent().getClassName());
            assertEquals("kyoto", intent.getStringExtra("SearchKey"));
            assertEquals("japan ", intent.getStringExtra("KEYBASE"));
            // The type passes through unchanged to the screen it opens.
            assertEquals(type, intent.getIntExtra("activityType", -1));
        }
    }

    @Test
    public void mainMenu() {
        MainActivity main = TestSupport.main(-1);
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The same preferences file BaseActivity names, so the test reads exactly what the menu
        // writes.
        SharedPreferences prefs = main.getSharedPreferences(BaseActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals("Enable HD", menu.findItem(1).getTitle());
        // Item 1 flips enableHD and its own title; two presses return to the start.
        main.onOptionsItemSelected(menu.findItem(1));
        assertEquals("Disable HD", menu.findItem(1).getTitle());
        assertTrue(prefs.getBoolean("enableHD", false));
        main.onOptionsItemSelected(menu.findItem(1));
        assertEquals("Enable HD", menu.findItem(1).getTitle());
        // A default of true makes this pass only if false was really written.
        assertFalse(prefs.getBoolean("enableHD", true));

        // Items 2 and 3 open ConfigActivity and GalleryActivity, and the launch parameters travel
        // with them.
        main.onOptionsItemSelected(menu.findItem(2));
        Intent config = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
        assertEquals(TestSupport.ROOT, config.getStringExtra("root"));
        main.onOptionsItemSelected(menu.findItem(3));
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("com.ixribex.japanimagegallery", gallery.getStringExtra("TAG"));

        // Item 4 shares the app: the chooser wraps an ACTION_SEND whose text names the package.
        main.onOptionsItemSelected(menu.findItem(4));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.ixribex.japanimagegallery"));

        // With checkActivities on, starting an intent no installed activity handles throws. Item
        // 5's market intent then fails and the screen shows its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.onOptionsItemSelected(menu.findItem(5));
        assertEquals("Android market not found", ShadowToast.getTextOfLatestToast());
    }
}
