/*
 * Drives MainActivity under Robolectric through its own views (preview, thumbnail strip, save and
 * set-wallpaper buttons, drawer and its option list) and checks the outcome through shadows:
 * toasts, the wallpaper manager's stored bitmap, started intents and files on the emulated
 * storage. JUnit builds a new instance per test, so each test gets a freshly set-up activity and
 * its own paused executor. Background work started by a click stays queued until click() drains
 * the executor and then idles the main looper to deliver the result on the UI thread.
 */
package com.bradeza.zwpf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds AsyncTask work until runAll() is called, so a test decides when background saving or
     * wallpaper setting actually runs.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private MainActivity activity;
    private ImageView preview;

    @Before
    public void setUp() {
        // Done before the activity is built so that any task the activity starts, even during
        // setup, lands on this executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        preview = activity.findViewById(R.id.preview);
    }

    /**
     * Order matters: the click only queues the task, runAll() runs its background part, and idling
     * the main looper delivers the posted completion that shows the toast; skipping the idle
     * leaves the latest toast unchanged.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        executor.runAll();
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Numbers are 1-based like the picture tags, so thumbnail 2 is child index 1; no draining is
     * done because previewing happens directly on the click.
     */
    private void tapThumbnail(int number) {
        ((LinearLayout) activity.findViewById(R.id.linear)).getChildAt(number - 1).performClick();
    }

    /**
     * Reads the ARGB colour of the top-left pixel; this only works while the preview holds a
     * BitmapDrawable.
     */
    private int previewColour() {
        return ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void launchShowsFirstPictureAndOneThumbnailEach() {
        // The preview's tag carries the number of the picture shown, starting at 1.
        assertEquals(1, preview.getTag());
        assertEquals(0xFFC62828, previewColour());
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.linear)).getChildCount());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void tappingThumbnailPreviewsItsPicture() {
        tapThumbnail(2);
        assertEquals(2, preview.getTag());
        assertEquals(0xFF2E7D32, previewColour());
    }

    @Test
    public void saveWritesFullSizePictureToAlbum() {
        // Without a mounted state the save is refused, as the next test shows, so this must come
        // before the click.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tapThumbnail(3);
        click(R.id.saveFAB);
        // The file name follows the picture number, so tapping thumbnail 3 expects image_3.png.
        File saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "ZeldaWallpapers/image_3.png");
        assertTrue(saved.exists());
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        // The saved file has the picture's full 192 by 108 size, not the size of the preview view.
        assertEquals(192, bitmap.getWidth());
        assertEquals(108, bitmap.getHeight());
        assertEquals("Wallpaper saved to /Pictures/ZeldaWallpapers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveThatCannotWriteShowsError() throws Exception {
        // Storage is not mounted by default here, so the first save fails before creating the
        // album folder.
        click(R.id.saveFAB);
        assertEquals("Error: storage not writable", ShadowToast.getTextOfLatestToast());
        File album = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "ZeldaWallpapers");
        assertFalse(album.exists());
        // A plain file where the album belongs: the picture's file can't be opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // createNewFile throws when the Pictures folder is missing, hence the mkdirs and the
        // throws clause.
        album.getParentFile().mkdirs();
        assertTrue(album.createNewFile());
        click(R.id.saveFAB);
        assertEquals("Error saving wallpaper", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setWallpaperScalesPreviewToDesiredHeight() {
        click(R.id.button1);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity))
                .getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(ShadowDeviceWallpaperManager.DESIRED_HEIGHT, wallpaper.getHeight());
        // Width keeps the preview's aspect ratio, multiplied before dividing so integer truncation
        // happens once; for a 360 by 202 preview and height 1920, 360 * 1920 / 202 is 3421.
        assertEquals(preview.getWidth() * wallpaper.getHeight() / preview.getHeight(), wallpaper.getWidth());
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicking home only starts the drawer's slide; advancing the clock 20 ms at a time for 600 ms
     * and drawing the window each step lets the drawer settle, because its movement is advanced
     * during drawing.
     */
    private boolean tapHome(DrawerLayout drawer) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void homeButtonOpensAndClosesDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The same home click toggles the drawer, so the first call opens it and the second closes
        // it.
        assertTrue(tapHome(drawer));
        assertFalse(tapHome(drawer));
    }

    /**
     * Clicks the drawer list entry at this position, using the position as its id, and returns the
     * intent started, or null if none was.
     */
    private Intent clickOption(int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rateOpensStore() {
        Intent rate = clickOption(0);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.bradeza.zwpf", rate.getDataString());
    }

    @Test
    public void rateWithoutStoreAppOpensStorePage() {
        // Only an https handler is registered, so the market link cannot resolve and the activity
        // falls back to the store web page.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, https);
        // Without this, Robolectric records every started intent whether or not any activity can
        // handle it, and the fallback would never run.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("https://play.google.com/store/apps/details?id=com.bradeza.zwpf",
                clickOption(0).getDataString());
    }

    @Test
    public void sendFeedbackComposesEmail() {
        Intent email = clickOption(1);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[]{"feedback@mail.example"},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("I don't like these Zelda wallpapers", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sendFeedbackWithoutEmailAppShowsError() {
        shadowOf(activity.getApplication()).checkActivities(true);
        // No activity handles mailto here, so nothing is started and an error toast is shown
        // instead.
        assertNull(clickOption(1));
        assertEquals("Error: no email app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStayAboveRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 2000;
        options.outHeight = 1000;
        // 2000 by 1000 divided by 4 is 500 by 250, both still above 360 by 202, while dividing by
        // 8 gives a height of 125, below 202, so 4 is the answer; a request equal to the full size
        // stays at 1.
        assertEquals(4, MainActivity.calculateInSampleSize(options, 360, 202));
        assertEquals(1, MainActivity.calculateInSampleSize(options, 2000, 1000));
    }
}
