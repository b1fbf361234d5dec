/*
 * Drives each search screen and viewer through the real list, menu and button paths against the
 * search replies the test environment serves. Results arrive on the main looper, so checks wait
 * with TestSupport.await instead of asserting at once. The helpers open a screen by tapping a
 * category, read list items as JSONObject, scroll to the bottom to trigger paging and capture
 * chooser intents. Storage is mounted before each test so saves under DCIM can succeed.
 */
package com.ixribex.gallery;

import static com.ixribex.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixribex.R;
import com.ixribex.TestSupport;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The search screens and viewers against the search services' stand-in (stubs/search). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Index of "Tokyo" in the category list, as StartTest checks.
     */
    private static final int TOKYO = 2;

    @Before
    public void mountStorage() {
        // ImageIO.retrieveImageList returns null unless storage reports mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the screen a tap on category `position` of a list of that type opens. */
    private static <T extends Activity> T screen(Class<T> cls, int activityType, int position) {
        // Reuses the tap's intent, so the screen gets the category's SearchKey along with the
        // launch parameters.
        return Robolectric.buildActivity(cls, TestSupport.tap(activityType, position)).setup().get();
    }

    private static AbsListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The items the list knows of: it learns of a change to its adapter's data only when told. */
    private static int count(Activity activity, int id) {
        return list(activity, id).getCount();
    }

    private static JSONObject item(Activity activity, int id, int position) {
        // The adapters hold one JSONObject per result.
        return (JSONObject) list(activity, id).getAdapter().getItem(position);
    }

    /** Scrolls to the last item and lets the list come to rest there. */
    private static void scrollToBottom(AbsListView list) {
        // Selecting the last item moves the view there; idling the looper lets layout run before
        // the scroll listener hears that scrolling stopped.
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        comeToRest(list);
    }

    /** The list stops scrolling where it is. */
    private static void comeToRest(AbsListView list) {
        // AbsListView has no getter for its scroll listener, so it is read by reflection. The
        // paging checks depend on this IDLE call reaching the screen.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // Lets the screen add its own items, which the tests then find by the ids 1, 2, ... the
        // screen gives them.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static Intent sent(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Fails unless the last started activity is a chooser; the wrapped ACTION_SEND is
        // returned.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The image a WebView viewer shows: AQuery's webImage tags the view with its URL (AQuery's TAG_URL). */
    private static String shown(Activity activity) {
        WebView view = activity.findViewById(R.id.imageView1);
        // String.valueOf turns a missing tag into "null", so a later contains check fails instead
        // of throwing.
        return String.valueOf(view.getTag(0x40FF0001));
    }

    /** A tap on a category of that type, as if its key were "tokyo & geisha" alone, with HD on: each list ends in a short page. */
    private static Intent tokyoAndGeisha(int activityType) {
        TestSupport.setHD(true);
        // With an empty KEYBASE, this key gives 21 images, 18 videos and 18 news items in the
        // tests below, each list ending in a short page.
        return TestSupport.tap(activityType, TOKYO).putExtra("KEYBASE", "").putExtra("SearchKey", "tokyo & geisha");
    }

    /**
     * Pages a list (`page` results a page) to its short last page (`total` results): a second scroll
     * while a page loads asks for nothing more, and Refresh, also while a page loads, starts again.
     */
    private static void pageToTheEnd(Activity screen, int tab, int id, int page, int total) throws Exception {
        AbsListView list = list(screen, id);
        await(() -> count(screen, id) == page);
        String first = item(screen, id, 0).toString();
        scrollToBottom(list);
        // Another IDLE while the second page is loading; the count must then reach exactly 2 *
        // page.
        comeToRest(list); // at the bottom again before the page arrives
        await(() -> count(screen, id) == 2 * page);
        scrollToBottom(list);
        // E.g. page 8 and total 21: the third page adds 5, and the selection must sit at 16, the
        // first item of that page.
        await(() -> count(screen, id) == total && list.getSelectedItemPosition() == 2 * page); // moved to the short page

        TabHost tabs = screen.findViewById(R.id.tabhost);
        // Single-grid screens have no TabHost, and tab is then ignored.
        if (tabs != null)
            tabs.setCurrentTab(tab);
        Menu menu = menu(screen);
        // Item 1 is Refresh: the list empties at once, then the first page loads again.
        screen.onOptionsItemSelected(menu.findItem(1));
        assertEquals(0, count(screen, id));
        await(() -> count(screen, id) == page);
        scrollToBottom(list);
        // Refresh while the second page is still on its way.
        screen.onOptionsItemSelected(menu.findItem(1)); // before the next page arrives
        await(() -> count(screen, id) == page);
        // 25 passes of about 20 ms give the replaced request's reply half a second to arrive. The
        // count and first item must not change, so that reply was dropped.
        for (int i = 0; i < 25; i++) { // the reply to the replaced request has time to arrive
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(page, count(screen, id));
        assertEquals(first, item(screen, id, 0).toString());
    }

    /** Paging, HD, tap and menu of a one-grid screen with `page` results a page; `total` results for "tokyo & geisha". */
    private static void gridJob(Class<? extends Activity> cls, int type, int page, String urlKey, String widthKey, int total) throws Exception {
        Activity grid = screen(cls, type, TOKYO);
        await(() -> count(grid, R.id.layoutView1) == page);
        // The width key differs by service ("width" or "Width"). It is under 640 without HD and at
        // least 640 with HD, as checked further down.
        assertTrue(item(grid, R.id.layoutView1, 0).toString().contains("Tokyo"));
        assertTrue(item(grid, R.id.layoutView1, 0).getInt(widthKey) < 640);
        scrollToBottom(list(grid, R.id.layoutView1));
        await(() -> count(grid, R.id.layoutView1) == 2 * page);
        assertNotEquals(item(grid, R.id.layoutView1, 0), item(grid, R.id.layoutView1, page));

        // Taps item page + 1 on the second page. The viewer gets that position and all 2 * page
        // urls, each equal to the urlKey of its json entry.
        shadowOf(list(grid, R.id.layoutView1)).performItemClick(page + 1);
        Intent viewer = shadowOf(grid).getNextStartedActivity();
        assertEquals(WebImageShowActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(page + 1, viewer.getIntExtra("position", -1));
        assertEquals(2 * page, viewer.getStringArrayListExtra("urls").size());
        assertEquals(viewer.getStringArrayListExtra("urls").get(page + 1),
                new JSONObject(viewer.getStringArrayListExtra("json").get(page + 1)).getString(urlKey));

        Menu menu = menu(grid);
        // Refresh drops the grid back to one page.
        grid.onOptionsItemSelected(menu.findItem(1));
        await(() -> count(grid, R.id.layoutView1) == page);
        grid.onOptionsItemSelected(menu.findItem(2));
        assertTrue(sent(grid).getStringExtra(Intent.EXTRA_TEXT).contains("market://"));

        // Written before building the second grid, so that grid opens with HD on.
        TestSupport.setHD(true);
        Activity hd = screen(cls, type, TOKYO);
        await(() -> count(hd, R.id.layoutView1) == page);
        assertTrue(item(hd, R.id.layoutView1, 0).getInt(widthKey) >= 640);
        // Pages the "tokyo & geisha" grid to its end; the tab index 0 is ignored here.
        pageToTheEnd(Robolectric.buildActivity(cls, tokyoAndGeisha(type)).setup().get(), 0, R.id.layoutView1, page, total);
    }

    @Test
    public void googleImageGrid() throws Exception {
        // Google grid: type 2, 8 a page, 21 in the short list.
        gridJob(GoogleImageActivity.class, 2, 8, "url", "width", 21);
    }

    @Test
    public void bingImageGrid() throws Exception {
        // Bing grid: type 1, 27 a page, 68 in all, so the last page holds 14.
        gridJob(BingImageActivity.class, 1, 27, "MediaUrl", "Width", 68);
    }

    @Test
    public void imagesAndVideosTabs() throws Exception {
        GoogleImageVideoActivity tabs = screen(GoogleImageVideoActivity.class, 0, TOKYO);
        // Both tabs load a first page of 8 without any switch of tab.
        await(() -> count(tabs, R.id.layoutView1) == 8 && count(tabs, R.id.layoutView2) == 8);
        assertTrue(item(tabs, R.id.layoutView2, 0).getString("title").contains("Tokyo"));
        String playUrl = item(tabs, R.id.layoutView2, 1).getString("playUrl");
        // The play URL carries more after an '&'. The tap must open ACTION_VIEW with only the part
        // before the first '&'.
        assertTrue(playUrl.contains("&"));
        shadowOf(list(tabs, R.id.layoutView2)).performItemClick(1);
        Intent play = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(playUrl.substring(0, playUrl.indexOf('&')), play.getDataString());

        scrollToBottom(list(tabs, R.id.layoutView1));
        scrollToBottom(list(tabs, R.id.layoutView2));
        // Each tab pages on its own list.
        await(() -> count(tabs, R.id.layoutView1) == 16 && count(tabs, R.id.layoutView2) == 16);
        ((TabHost) tabs.findViewById(R.id.tabhost)).setCurrentTab(1);
        // Refresh with tab 1 selected reloads only the video list; the image list keeps its 16.
        tabs.onOptionsItemSelected(menu(tabs).findItem(Menu.FIRST));
        await(() -> count(tabs, R.id.layoutView2) == 8);
        assertEquals(16, count(tabs, R.id.layoutView1));

        GoogleImageVideoActivity ended = Robolectric.buildActivity(GoogleImageVideoActivity.class, tokyoAndGeisha(0)).setup().get();
        // The same screen is paged tab by tab: 21 images, then 18 videos.
        pageToTheEnd(ended, 0, R.id.layoutView1, 8, 21);
        pageToTheEnd(ended, 1, R.id.layoutView2, 8, 18);
    }

    @Test
    public void imagesVideosAndNewsTabs() throws Exception {
        GoogleImageVideoNewsActivity tabs = screen(GoogleImageVideoNewsActivity.class, 4, TOKYO);
        await(() -> count(tabs, R.id.layoutView1) == 8 && count(tabs, R.id.layoutView2) == 8
                && count(tabs, R.id.layoutView3) == 8);
        // News items carry a non-empty publisher.
        assertTrue(item(tabs, R.id.layoutView3, 0).getString("publisher").length() > 0);
        shadowOf(list(tabs, R.id.layoutView3)).performItemClick(3);
        Intent news = shadowOf(tabs).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(3, news.getIntExtra("position", -1));
        // NewsActivity receives every item's signedRedirectUrl, in list order.
        assertEquals(item(tabs, R.id.layoutView3, 3).getString("signedRedirectUrl"), news.getStringArrayListExtra("urls").get(3));

        GoogleImageVideoNewsActivity ended = Robolectric.buildActivity(GoogleImageVideoNewsActivity.class, tokyoAndGeisha(4)).setup().get();
        pageToTheEnd(ended, 0, R.id.layoutView1, 8, 21);
        pageToTheEnd(ended, 1, R.id.layoutView2, 8, 18);
        // Tab 2 holds the news list, also 18 long.
        pageToTheEnd(ended, 2, R.id.layoutView3, 8, 18);
    }

    @Test
    public void imagesAndNewsTabs() throws Exception {
        GoogleImageNewsActivity tabs = screen(GoogleImageNewsActivity.class, 5, TOKYO);
        await(() -> count(tabs, R.id.layoutView1) == 8 && count(tabs, R.id.layoutView2) == 8);
        shadowOf(list(tabs, R.id.layoutView2)).performItemClick(2);
        // Here a news tap opens the redirect URL directly as the intent's data, instead of
        // NewsActivity.
        assertEquals(item(tabs, R.id.layoutView2, 2).getString("signedRedirectUrl"),
                shadowOf(tabs).getNextStartedActivity().getDataString());
        // Item 4 of the first news page has no image field.
        int noImage = 4;
        assertFalse(item(tabs, R.id.layoutView2, noImage).has("image"));
        AbsListView news = list(tabs, R.id.layoutView2);
        // Builds that row directly. Its ImageView must show a bitmap whose centre has exactly this
        // colour.
        View row = news.getAdapter().getView(noImage, null, news);
        ImageView image = row.findViewById(R.id.image);
        assertEquals(Color.rgb(30, 90, 168), TestSupport.shownColor(image));

        // Categories 0 and 1 open the same news screen in two orders. The second must be newest
        // first, and its top item later than the first's.
        GoogleImageNewsActivity relevant = screen(GoogleImageNewsActivity.class, 5, 0);
        GoogleImageNewsActivity recent = screen(GoogleImageNewsActivity.class, 5, 1);
        await(() -> count(relevant, R.id.layoutView2) == 8 && count(recent, R.id.layoutView2) == 8);
        for (int i = 1; i < 8; i++)
            assertFalse(published(recent, i).isAfter(published(recent, i - 1)));
        assertTrue(published(recent, 0).isAfter(published(relevant, 0)));

        GoogleImageNewsActivity ended = Robolectric.buildActivity(GoogleImageNewsActivity.class, tokyoAndGeisha(5)).setup().get();
        pageToTheEnd(ended, 0, R.id.layoutView1, 8, 21);
        pageToTheEnd(ended, 1, R.id.layoutView2, 8, 18);
    }

    private static Instant published(Activity tabs, int position) throws Exception {
        String date = item(tabs, R.id.layoutView2, position).getString("publishedDate");
        // publishedDate must be in RFC 1123 form; any other form throws and fails the test.
        return ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
    }

    @Test
    public void baiduViewer() throws Exception {
        // Only create() runs, so the buttons can be pressed before the first page has arrived.
        ActivityController<BaiduImageActivity> opening = Robolectric.buildActivity(BaiduImageActivity.class, TestSupport.tap(3, TOKYO)).create();
        BaiduImageActivity viewer = opening.get();
        // Next and Save with no image yet known must not throw.
        viewer.findViewById(R.id.imageButton2).performClick(); // before the first page arrives
        viewer.findViewById(R.id.buttonSave).performClick();
        opening.start().resume().visible();
        // With HD off the first image is /img/1.jpg. Each step forward moves two results on: Next
        // gives 3, a swipe gives 5.
        await(() -> shown(viewer).contains("/img/1.jpg"));
        viewer.findViewById(R.id.imageButton2).performClick();
        assertTrue(shown(viewer).contains("/img/3.jpg"));
        TestSupport.fling(viewer, 600, 100);
        assertTrue(shown(viewer).contains("/img/5.jpg"));
        // A back swipe to 3 and Previous to 1; one more Previous shows the first-image toast.
        TestSupport.fling(viewer, 100, 600);
        viewer.findViewById(R.id.imageButton1).performClick();
        assertTrue(shown(viewer).contains("/img/1.jpg"));
        viewer.findViewById(R.id.imageButton1).performClick();
        assertEquals("已经到达第一张图片！", ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.buttonSave).performClick();
        // The file name is the URL's last part, 1.jpg, under DCIM + root.
        await(TestSupport.savedFile("1.jpg")::exists);
        // Menu.FIRST shares the shown image's URL.
        viewer.onOptionsItemSelected(menu(viewer).findItem(Menu.FIRST));
        assertTrue(sent(viewer).getStringExtra(Intent.EXTRA_TEXT).contains("/img/1.jpg"));
    }

    @Test
    public void baiduKeepsTheHDClassAndPagesByTheRawOffset() {
        TestSupport.setHD(true);
        BaiduImageActivity viewer = screen(BaiduImageActivity.class, 3, TOKYO);
        // With HD on, the viewer starts at /img/2.jpg.
        await(() -> shown(viewer).contains("/img/2.jpg"));
        for (int i = 0; i < 14; i++)
            viewer.findViewById(R.id.imageButton2).performClick();
        // 2 + 14 × 2 = 30 must show at once; the await then waits for 32 without another press.
        assertTrue(shown(viewer).contains("/img/30.jpg"));
        await(() -> shown(viewer).contains("/img/32.jpg"));

        // no image on the first page is HD: Next asks for the following page
        Intent noHD = TestSupport.tap(3, TOKYO).putExtra("KEYBASE", "").putExtra("SearchKey", "kyoto garden temple bamboo");
        BaiduImageActivity later = Robolectric.buildActivity(BaiduImageActivity.class, noHD).setup().get();
        // Presses Next on every poll until any /img/ URL shows, so the check passes only once a
        // later page supplies an image.
        await(() -> {
            later.findViewById(R.id.imageButton2).performClick();
            return shown(later).contains("/img/");
        });
    }

    /** The intent a tap on the Google image grid's item `position` gives the viewer. */
    private static Intent viewerIntent(int position) {
        // Google grid, type 2, first page of 8.
        GoogleImageActivity grid = screen(GoogleImageActivity.class, 2, TOKYO);
        await(() -> count(grid, R.id.layoutView1) == 8);
        shadowOf(list(grid, R.id.layoutView1)).performItemClick(position);
        return shadowOf(grid).getNextStartedActivity();
    }

    private static File savedFile(String url) {
        // The URL's last path part is the file name, e.g. ".../img/2.jpg" gives "2.jpg".
        return TestSupport.savedFile(url.substring(url.lastIndexOf('/') + 1));
    }

    @Test
    public void webImageViewer() {
        Intent intent = viewerIntent(0);
        List<String> urls = intent.getStringArrayListExtra("urls");
        WebImageShowActivity viewer = Robolectric.buildActivity(WebImageShowActivity.class, intent).setup().get();
        assertEquals(urls.get(0), shown(viewer));
        // Previous on the first image wraps to the last of the 8 urls; Next then returns to 0, a
        // swipe goes to 1 and a back swipe to 0.
        viewer.findViewById(R.id.imageButton1).performClick();
        assertEquals(urls.get(7), shown(viewer));
        viewer.findViewById(R.id.imageButton2).performClick();
        TestSupport.fling(viewer, 600, 100);
        assertEquals(urls.get(1), shown(viewer));
        TestSupport.fling(viewer, 100, 600);
        assertEquals(urls.get(0), shown(viewer));

        viewer.findViewById(R.id.buttonSave).performClick();
        // A second press while the first save runs is refused with a toast.
        viewer.findViewById(R.id.buttonSave).performClick();
        assertEquals("Waiting for previous saving task", ShadowToast.getTextOfLatestToast());
        await(() -> savedFile(urls.get(0)).exists());
        await(() -> "Saving successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Once the file exists, another save is skipped by name.
        viewer.findViewById(R.id.buttonSave).performClick();
        assertEquals("Image already exists, ignore this execution", ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.buttonShare).performClick();
        assertTrue(sent(viewer).getStringExtra(Intent.EXTRA_TEXT).contains(urls.get(0)));
    }

    @Test
    public void imageViewer() throws Exception {
        // Same extras, other viewer: ImageShowActivity loads and shows the bitmap itself.
        Intent intent = viewerIntent(2).setClass(RuntimeEnvironment.getApplication(), ImageShowActivity.class);
        List<String> json = intent.getStringArrayListExtra("json");
        ImageShowActivity viewer = Robolectric.buildActivity(ImageShowActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.imageView1);
        int width = new JSONObject(json.get(2)).getInt("width");
        // Loaded when the shown bitmap is as wide as the json entry says.
        await(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width);
        // button1 toasts the current item's json; button2 saves it.
        viewer.findViewById(R.id.button1).performClick();
        assertEquals(json.get(2), ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.button2).performClick();
        assertEquals("Saving successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(savedFile(intent.getStringArrayListExtra("urls").get(2)).exists());

        // A swipe forward to 3, then four back swipes wrap 3 → 2 → 1 → 0 → 7.
        TestSupport.fling(viewer, 600, 100);
        viewer.findViewById(R.id.button1).performClick();
        assertEquals(json.get(3), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 4; i++)
            TestSupport.fling(viewer, 100, 600);
        viewer.findViewById(R.id.button1).performClick();
        assertEquals(json.get(7), ShadowToast.getTextOfLatestToast());
        long t = SystemClock.uptimeMillis(); // a long press: the finger stays down past the long-press time
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
        // Advancing the clock 1 s passes the long-press timeout; the long press shares the current
        // image's URL.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(sent(viewer).getStringExtra(Intent.EXTRA_TEXT).endsWith(intent.getStringArrayListExtra("urls").get(7)));

        // a server that accepts the connection and never answers keeps the image loading
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ArrayList<String> urls = intent.getStringArrayListExtra("urls");
            // Port 0 lets the system pick a free port, and the backlog of 1 covers the one
            // connection.
            urls.set(2, "http://localhost:" + silent.getLocalPort() + "/img/2.jpg");
            viewer = Robolectric.buildActivity(ImageShowActivity.class, intent.putExtra("urls", urls)).setup().get();
            viewer.findViewById(R.id.button2).performClick();
            // Save while the image is still loading is refused.
            assertEquals("Loading incomplete", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void newsReader() {
        GoogleImageVideoNewsActivity tabs = screen(GoogleImageVideoNewsActivity.class, 4, TOKYO);
        await(() -> count(tabs, R.id.layoutView3) == 8);
        shadowOf(list(tabs, R.id.layoutView3)).performItemClick(7);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        List<String> urls = intent.getStringArrayListExtra("urls");
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        WebView web = news.findViewById(R.id.webView1);
        // The reader opens at the tapped item, 7.
        assertEquals(urls.get(7), shadowOf(web).getLastLoadedUrl());
        // In this screen imageButton1 moves forward with wrap (7 → 0) and imageButton2 back (0 → 7
        // → 6): the reverse of the image viewers.
        news.findViewById(R.id.imageButton1).performClick();
        assertEquals(urls.get(0), shadowOf(web).getLastLoadedUrl());
        news.findViewById(R.id.imageButton2).performClick();
        news.findViewById(R.id.imageButton2).performClick();
        assertEquals(urls.get(6), shadowOf(web).getLastLoadedUrl());
        news.findViewById(R.id.buttonShare).performClick();
        assertEquals(urls.get(6), sent(news).getStringExtra(Intent.EXTRA_TEXT));

        for (int i = 0; i < 3; i++) // pages read by following links
            shadowOf(web).pushEntryToHistory(urls.get(i));
        pressBack(news);
        assertEquals(urls.get(1), web.getUrl());
        pressBack(news);
        assertEquals(urls.get(0), web.getUrl());
        assertFalse(news.isFinishing());
        pressBack(news);
        assertTrue(news.isFinishing());
    }

    /** A device's Back press: key down, then key up. */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void syncJsonFillsEachCategorysThumbnail() throws Exception {
        // Written before MainActivity is built, so the list loads a thumbnail for each category.
        TestSupport.setting("enablePhoto", true);
        MainActivity main = TestSupport.main(-1);
        AbsListView list = list(main, R.id.listViewCategory);
        // The first two categories are both "japan"; only rows 2 to 4 are checked by title prefix.
        String[] names = {"japan", "japan", "Tokyo", "Kyoto", "Mount Fuji"};
        // Waits until every row's item has become a JSONObject.
        await(() -> {
            for (int i = 0; i < names.length; i++)
                if (!(list.getAdapter().getItem(i) instanceof JSONObject))
                    return false;
            return true;
        });
        for (int i = 2; i < names.length; i++)
            assertTrue(((JSONObject) list.getAdapter().getItem(i)).getString("title").startsWith(names[i]));
        View row = list.getAdapter().getView(3, null, list);
        // The row's meta text is the category name, not the loaded title.
        assertEquals("Kyoto", ((TextView) row.findViewById(R.id.meta)).getText().toString());
    }
}
