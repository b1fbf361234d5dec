package com.ixribex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;

import com.ixribex.gallery.MainActivity;
import com.ixribex.japanimagegallery.StartActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Joins the screens as the app does: launcher, then the category list's taps and menu. */
public class TestSupport {
    public static final String ROOT = "/JapanImageGallery/";

    /** The intent the launcher hands MainActivity, with another activityType when asked. */
    public static Intent launch(int activityType) {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent intent = shadowOf(start).getNextStartedActivity();
        if (activityType >= 0)
            intent.putExtra("activityType", activityType);
        return intent;
    }

    public static MainActivity main(int activityType) {
        return Robolectric.buildActivity(MainActivity.class, launch(activityType)).setup().get();
    }

    /** Taps category `position` on a category list of the given type and returns the screen's intent. */
    public static Intent tap(int activityType, int position) {
        MainActivity main = main(activityType);
        AbsListView list = main.findViewById(R.id.listViewCategory);
        shadowOf(list).performItemClick(position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
