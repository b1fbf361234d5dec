/*
 * Helpers shared by the Robolectric tests. launch runs StartActivity and captures the intent it
 * hands on; main and tap build on it to open MainActivity and the screens its categories lead to.
 * The rest wait on the main looper, send swipes, write settings and read pixels. Settings go
 * straight into the preferences file BaseActivity names, so they must be written before building
 * the screen that reads them.
 */
package com.ixribex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.ixribex.gallery.MainActivity;
import com.ixribex.japanimagegallery.StartActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Joins the screens as the app does: launcher, then the category list's taps and menu. */
public class TestSupport {
    /**
     * Must match the root StartActivity derives from the app name.
     */
    public static final String ROOT = "/JapanImageGallery/";

    /** The intent the launcher hands MainActivity, with another activityType when asked. */
    public static Intent launch(int activityType) {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent intent = shadowOf(start).getNextStartedActivity();
        // A negative activityType keeps the launcher's own value, 4.
        if (activityType >= 0)
            intent.putExtra("activityType", activityType);
        return intent;
    }

    public static MainActivity main(int activityType) {
        // setup() runs create, start, resume and visible, so the category list exists before the
        // caller uses it.
        return Robolectric.buildActivity(MainActivity.class, launch(activityType)).setup().get();
    }

    /** Where a saved image of that name lives: DCIM + root + name. */
    public static File savedFile(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + ROOT + name);
    }

    /** The screens' HD setting, as MainActivity's menu stores it. */
    public static void setHD(boolean on) {
        setting("enableHD", on);
    }

    /** A boolean in the screens' settings. */
    public static void setting(String key, boolean on) {
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(key, on).commit();
    }

    /** Taps category `position` on a category list of the given type and returns the screen's intent. */
    public static Intent tap(int activityType, int position) {
        MainActivity main = main(activityType);
        AbsListView list = main.findViewById(R.id.listViewCategory);
        // Calls the list's item listener with that position, as a user tap would.
        shadowOf(list).performItemClick(position);
        // Null when the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    public static void await(BooleanSupplier done) {
        // A 20 s limit; past it the assertion fails with "timed out" rather than hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Replies are posted to the main looper, so it is idled on every pass; the sleep gives
            // background threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A right-to-left swipe (next) when fromX > toX, else left-to-right (previous). */
    public static void fling(Activity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Three events 20 ms apart at y 400. For 600 to 100 that is 500 px in 40 ms, which
        // GestureDetector reports as a fling.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    /** The colour in the middle of the bitmap an ImageView shows, or 0 when it shows none. */
    public static int shownColor(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable))
            return 0;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** True when two colours differ by no more than JPEG's rounding in any channel. */
    public static boolean near(int a, int b) {
        // Checks blue, green and red (shifts 0, 8 and 16) and ignores alpha. E.g. 0xFF102030 and
        // 0xFF182830 differ by 8, 8 and 0 and count as near; one more in any channel fails.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 8)
                return false;
        return true;
    }
}
