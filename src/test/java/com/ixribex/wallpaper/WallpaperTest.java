/*
 * Robolectric tests that drive the app's gallery, its settings screen, the wallpaper-switching
 * service, the boot restart and ImageIO from outside. They check toasts, dialogs, started and
 * stopped service intents, preferences, files under ROOT and the system wallpaper. The helpers
 * share state with the app: saved writes solid-colour images where ImageIO looks, prefs is the
 * very preferences file the app reads, and running fakes the ActivityManager's list of running
 * services. Time moves only when a test idles the main looper by some seconds or sends TIME_TICK
 * broadcasts through ticks, so each step of a schedule is checked between idles.
 */
package com.ixribex.wallpaper;

import static com.ixribex.TestSupport.ROOT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.ads.AdView;
import com.ixribex.R;
import com.ixribex.TestSupport;
import com.ixribex.gallery.MainActivity;
import com.ixribex.utility.ImageIO;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperTest.ShadowPhoneWallpaperManager.class)
public class WallpaperTest {
    /** Host stand-in: a phone's wallpaper service hands back the wallpaper set last; Robolectric's gives null. */
    @Implements(WallpaperManager.class)
    public static class ShadowPhoneWallpaperManager extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            // BitmapDrawable keeps the bitmap it is given, so app code reading
            // getDrawable().getBitmap() gets the very object the shadow stores, which is what the
            // assertSame checks on the phone's wallpaper rely on.
            return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same name as ConfigActivity, so values put here are the settings the screen, the
     * service and the boot restart read back, and what they write can be asserted here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(ConfigActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

    @Before
    public void mountStorage() {
        // Each test starts with storage mounted; configRefusesADuplicatedServiceAndMissingStorage
        // and imageIoRules unmount it to reach the no-storage paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Each image is a 60x40 solid colour so one pixel tells which is shown; notes.txt goes through
     * the same call, so it holds the same kind of data under a non-image name.
     */
    private File saved(String name, int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ImageIO.saveFile(ROOT, bitmap, name, app);
        return TestSupport.savedFile(name);
    }

    /** The intent MainActivity's menu item (Live Wallpaper 2, Gallery 3) starts. */
    private Intent fromMenu(int item) {
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow and each test builds the target activity from it.
        MainActivity main = TestSupport.main(-1);
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(item));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void galleryBrowsesFlingsAndDeletes() {
        // With nothing saved under ROOT the gallery is expected to finish during setup, after the
        // no-images toast and the fling hint.
        assertTrue(Robolectric.buildActivity(GalleryActivity.class, fromMenu(3)).setup().get().isFinishing());
        assertTrue(ShadowToast.showedToast("No saved images"));
        assertTrue(ShadowToast.showedToast("Fling left/right to switch images"));
        // Counted so the second launch can be checked to show no toast at all, neither the hint
        // again nor a warning.
        int toasts = ShadowToast.shownToastCount();

        saved("a.jpg", Color.RED);
        File b = saved("b.jpg", Color.GREEN);
        saved("c.jpg", Color.BLUE);
        // notes.txt is not expected in the gallery: once the three .jpg files are deleted the view
        // shows the no-image drawable while ImageIO still lists notes.txt.
        saved("notes.txt", Color.BLACK);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, fromMenu(3)).setup().get();
        assertFalse(gallery.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        ImageView view = gallery.findViewById(R.id.imageView1);
        TestSupport.await(() -> TestSupport.near(Color.RED, TestSupport.shownColor(view)));
        // With the images in the order a, b, c: a 600 to 100 fling steps forward to b, two 100 to
        // 600 flings step back past a and wrap to c, and the two forward flings below wrap from c
        // through a to b, so the delete acts on b.
        TestSupport.fling(gallery, 600, 100);
        TestSupport.await(() -> TestSupport.near(Color.GREEN, TestSupport.shownColor(view)));
        TestSupport.fling(gallery, 100, 600);
        TestSupport.fling(gallery, 100, 600);
        TestSupport.await(() -> TestSupport.near(Color.BLUE, TestSupport.shownColor(view)));
        TestSupport.fling(gallery, 600, 100);
        TestSupport.fling(gallery, 600, 100);

        gallery.findViewById(R.id.button1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirm to delete this image?", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets anything the confirm click posted run before the file and the view are
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(b.exists());
        // With b gone the gallery is expected to show c, blue, rather than fall back to a.
        TestSupport.await(() -> TestSupport.near(Color.BLUE, TestSupport.shownColor(view)));
        // Two more deletes remove the remaining c and a.
        for (int i = 0; i < 2; i++) {
            gallery.findViewById(R.id.button1).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Collections.singletonList("notes.txt"), ImageIO.retrieveImageList(ROOT));
        assertEquals(R.drawable.no_image_available, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /**
     * Replaces the running-service list with one WallpaperService under the given package:
     * com.ixribex.japanimagegallery reads as this app's own service, com.ixribex.otherapp as a
     * duplicate, and org.example.other is let through.
     */
    private void running(String packageName) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(packageName, WallpaperService.class.getName());
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    @Test
    public void configShowsSettingsStartsAndStopsTheService() {
        // Period index 2, shake off and threshold 500 are stored first, so the screen has to show
        // saved values rather than its defaults.
        prefs.edit().putInt("period", 2).putBoolean("enableShake", false).putInt("seekBarShakeTh", 500).commit();
        Intent intent = fromMenu(2);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        assertEquals(2, ((Spinner) config.findViewById(R.id.spinnerPeriod)).getSelectedItemPosition());
        assertFalse(((CheckBox) config.findViewById(R.id.checkBoxShake)).isChecked());
        assertEquals(500, ((SeekBar) config.findViewById(R.id.seekBarShakeTh)).getProgress());
        // The seventh child of the top layout is expected to be the ad banner.
        assertTrue(((LinearLayout) config.findViewById(R.id.linearLayout0)).getChildAt(6) instanceof AdView);
        assertEquals("Start", ((Button) config.findViewById(R.id.buttonStartService)).getText().toString());
        assertFalse(config.findViewById(R.id.buttonStopService).isEnabled());

        // Set before starting so the wallpaper after the stop can be compared by identity.
        Bitmap phone = phoneWallpaper();
        config.findViewById(R.id.buttonStartService).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records startService, so the service is built from the recorded intent
        // and given its first start command; 1 s of idling is short of the 3 s at which the first
        // switch shows in serviceSwitchesOnPeriodTicksAndPausesWhileScreenIsOff.
        ServiceController<WallpaperService> started = Robolectric.buildService(WallpaperService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(WallpaperService.class.getName(), service.getComponent().getClassName());
        assertEquals(ROOT, service.getStringExtra("root"));
        assertEquals("com.ixribex.japanimagegallery", service.getStringExtra("TAG"));
        assertEquals("Japan Image Gallery", prefs.getString("appname", null));
        assertEquals(2, prefs.getInt("period", -1));
        assertTrue(prefs.getBoolean("autoBoot", false));
        // Nothing was saved, so starting is expected to write default.jpg as the only image.
        assertEquals(Arrays.asList("default.jpg"), ImageIO.retrieveImageList(ROOT));
        assertTrue(config.isFinishing());

        // The own package's service now shows as running, and a notification is posted so the stop
        // can be seen to clear it.
        running("com.ixribex.japanimagegallery");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(0, new Notification());
        config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        assertEquals("Update", ((Button) config.findViewById(R.id.buttonStartService)).getText().toString());
        config.findViewById(R.id.buttonStopService).performClick();
        assertEquals(WallpaperService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        started.destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // past the first switch the service queued
        // The 1 s idled after start plus these 3 s is past the 3 s first switch, yet the wallpaper
        // is still the bitmap set before start.
        assertSame(phone, wallpaper());
        assertFalse(prefs.getBoolean("autoBoot", true));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(config.isFinishing());
    }

    @Test
    public void configRefusesADuplicatedServiceAndMissingStorage() {
        Intent intent = fromMenu(2);
        running("com.ixribex.otherapp");
        Robolectric.buildActivity(ConfigActivity.class, intent).setup().get().findViewById(R.id.buttonStartService).performClick();
        assertEquals("Wallpaper service duplicated", ShadowToast.getTextOfLatestToast());
        running("org.example.other");
        // Past the duplicate check, unmounted storage gives the no-wallpaper toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Robolectric.buildActivity(ConfigActivity.class, intent).setup().get().findViewById(R.id.buttonStartService).performClick();
        assertEquals("No saved wallpaper", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.savedFile("default.jpg").mkdirs(); // a folder where the default image would go
        Robolectric.buildActivity(ConfigActivity.class, intent).setup().get().findViewById(R.id.buttonStartService).performClick();
        assertEquals("Initialize image failed", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service, and autoBoot was never written as true.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs.getBoolean("autoBoot", false));
    }

    /** Starts the service as ConfigActivity does, on a phone showing its own wallpaper. */
    private ServiceController<WallpaperService> startService(int period, boolean shake) {
        phoneWallpaper();
        // The intent below carries no extras, so the service must take every setting from these
        // preferences; serviceStopsItselfWithoutSavedSettings shows the same start without them.
        // The shake threshold is fixed at 350.
        prefs.edit().putString("appname", "Japan Image Gallery").putString("root", ROOT)
                .putString("TAG", "com.ixribex.japanimagegallery").putInt("period", period)
                .putBoolean("enableShake", shake).putInt("seekBarShakeTh", 350).commit();
        return Robolectric.buildService(WallpaperService.class, new Intent(app, WallpaperService.class)).create().startCommand(0, 1);
    }

    /** Shows a 480x800 wallpaper, as a phone does before the service sets one. */
    private Bitmap phoneWallpaper() {
        try {
            // A blank 480x800 bitmap; the returned object is the one the shadow stores, so tests
            // compare against it with assertSame.
            WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        } catch (IOException e) {
            // setBitmap declares IOException; rethrowing it as AssertionError fails the calling
            // test directly.
            throw new AssertionError(e);
        }
        return wallpaper();
    }

    private Bitmap wallpaper() {
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /**
     * Each tick is delivered and handled by idling before the next is sent, so anything counting
     * ticks sees them one at a time.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void serviceSwitchesOnPeriodTicksAndPausesWhileScreenIsOff() {
        saved("a.jpg", Color.RED);
        saved("b.jpg", Color.GREEN);
        startService(1, true);
        // No accelerometer was added to SensorManager, so asking for shake ends in this toast
        // while the service still runs on its period.
        assertEquals("ACCELEROMETER not found", ShadowToast.getTextOfLatestToast());
        Bitmap phone = wallpaper();
        // The first switch has not come at 2 s but has come by 3 s.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertSame(phone, wallpaper());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Bitmap first = wallpaper();
        int color = first.getPixel(0, 0);
        assertTrue(TestSupport.near(Color.RED, color) || TestSupport.near(Color.GREEN, color));
        // The 60x40 image is shown at the 480x800 size of the wallpaper phoneWallpaper set.
        assertEquals(480, first.getWidth());
        assertEquals(800, first.getHeight());

        // With period 1, four ticks leave the wallpaper alone and the fifth switches it; with only
        // two images the new one must be the other colour.
        ticks(4);
        assertSame(first, wallpaper());
        ticks(1);
        assertNotSame(first, wallpaper());
        assertFalse(TestSupport.near(color, wallpaper().getPixel(0, 0)));

        Bitmap second = wallpaper();
        // While the screen is off five ticks change nothing; after SCREEN_ON five more switch
        // again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ticks(5);
        assertSame(second, wallpaper());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ticks(5);
        assertNotSame(second, wallpaper());
    }

    @Test
    @Config(instrumentedPackages = "com.ixribex.wallpaper") // puts the service's clock on the looper's
    public void serviceSwitchesOnAFastShakeNoFasterThanTheSafeInterval() {
        saved("a.jpg", Color.RED);
        saved("b.jpg", Color.GREEN);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Adding an accelerometer lets the service register for shakes; the second start command
        // must not add a second listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startService(4, true).startCommand(0, 2); // started again while it runs
        assertEquals(1, shadowOf(sensors).getListeners().size());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Sensor time in milliseconds, held in an array so the lambda can advance it; each sample
        // adds ms and is stamped in nanoseconds, as SensorEvent timestamps are.
        long[] time = {1000};
        BiConsumer<Float, Integer> sample = (x, ms) -> {
            time[0] += ms;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {x, 0, 9.8f}).setTimestamp(time[0] * 1000000L).build());
            ShadowLooper.idleMainLooper();
        };
        Bitmap shown = wallpaper();
        sample.accept(0f, 0);
        // x moving 0 to 1 in 200 ms stays below the threshold; 1 to 20 in the next 200 ms
        // switches.
        sample.accept(1f, 200);
        assertSame("a slow change does not fire", shown, wallpaper());
        sample.accept(20f, 200);
        assertNotSame("a fast one does", shown, wallpaper());
        shown = wallpaper();
        // On the looper clock: 2 s after the shake switch a fast change of 20 to 0 is ignored; 3 s
        // later, 5 s in, 0 to 20 switches again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        sample.accept(0f, 200);
        assertSame("within the safe interval", shown, wallpaper());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        sample.accept(20f, 200);
        assertNotSame(shown, wallpaper());
    }

    @Test
    public void serviceStopsItselfWithoutSavedSettings() {
        // No preferences were written and the intent has no extras, so the service is expected to
        // stop itself on its first start.
        WallpaperService service = Robolectric.buildService(WallpaperService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenItRanBefore() {
        // Starting once leaves the settings in prefs; the recorded start is cleared so only a
        // boot-triggered one can be read below.
        startService(0, false).destroy();
        shadowOf(app).clearStartedServices();
        prefs.edit().putBoolean("autoBoot", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("autoBoot", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The restart intent is expected to carry root and appname from the preferences
        // startService wrote.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WallpaperService.class.getName(), service.getComponent().getClassName());
        assertEquals(ROOT, service.getStringExtra("root"));
        assertEquals("Japan Image Gallery", service.getStringExtra("appname"));
    }

    @Test
    public void imageIoRules() {
        // A root with nothing under it gives an empty list, unlike the null that unmounted storage
        // gives at the end.
        assertEquals(Collections.emptyList(), ImageIO.retrieveImageList("/Empty/"));
        File folder = saved("a.jpg", Color.RED).getParentFile();
        // The sub folder is left out of the list, so only files are named.
        new File(folder, "sub").mkdir();
        assertEquals(Arrays.asList("a.jpg"), ImageIO.retrieveImageList(ROOT));
        assertTrue(ImageIO.isFileExist(ROOT, "a.jpg"));
        Bitmap back = ImageIO.getBitmap(ROOT, "a.jpg");
        assertEquals(60, back.getWidth());
        assertEquals(40, back.getHeight());
        assertNull(ImageIO.getBitmap(ROOT, "missing.jpg"));
        // normalizeBitmap(back, 100, 50) comes back 50 wide and 100 tall, so the first size is the
        // height and the second the width.
        Bitmap normal = ImageIO.normalizeBitmap(back, 100, 50);
        assertEquals(50, normal.getWidth());
        assertEquals(100, normal.getHeight());
        assertNull(ImageIO.normalizeBitmap(null, 100, 50));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(ImageIO.retrieveImageList(ROOT));
    }
}
