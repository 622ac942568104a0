/*
 * Drives MainActivity against AppHost's local server and Robolectric shadows. The image tests fake
 * a hit test on section 0's WebView, fire its long-click listener, click a row in the resulting
 * dialog and take the request queued with DownloadManager. A download-complete broadcast for that
 * id then decides the toast or wallpaper. Offline start-up and ADFilterTool's logo replacement are
 * checked on their own.
 */
package danc.cisi.xiao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** Long-pressed images, the offline screen and the logo swap, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class ImageAndOfflineTest {

    /**
     * Its last path segment, cat.png, is the file name expected in the public Downloads folder.
     */
    private static final String IMAGE = "http://img.example/pic/cat.png";

    @Test
    public void savesALongPressedImage() throws Exception {
        MainActivity activity = AppHost.start();
        WebView webView = AppHost.loaded(activity, 0);
        // Picking the save row with mounted storage should queue IMAGE for Downloads.
        DownloadManager.Request request = chooseInDialog(webView, R.id.save_tv, Environment.MEDIA_MOUNTED);

        assertEquals(IMAGE, shadowOf(request).getUri().toString());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cat.png"),
                new File(shadowOf(request).getDestination().getPath()));
        // Id 0 is the download fetched as request 0 above; its completion should show the saved
        // toast.
        complete(activity, 0);
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsALongPressedImageAsWallpaper() throws Exception {
        MainActivity activity = AppHost.start();
        WebView webView = AppHost.loaded(activity, 0);
        DownloadManager.Request request = chooseInDialog(webView, R.id.wall_tv, Environment.MEDIA_MOUNTED);
        // Copies the app icon's PNG to the download's destination so completion finds a decodable
        // image to set as wallpaper.
        try (InputStream picture = activity.getAssets().open("ic_launcher.png")) {
            Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), picture.readAllBytes());
        }

        complete(activity, 0);
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals("壁纸设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadWithoutStorageSetsNoWallpaper() throws Exception {
        MainActivity activity = AppHost.start();
        WebView webView = AppHost.loaded(activity, 0);
        // With storage unmounted the request is still queued but has no destination.
        DownloadManager.Request request = chooseInDialog(webView, R.id.wall_tv, Environment.MEDIA_UNMOUNTED);
        assertNull(shadowOf(request).getDestination());
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(0);

        // The download was removed, so completion must set no wallpaper and show no toast.
        complete(activity, 0);
        assertNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnOtherHitsOpensNothing() throws Exception {
        WebView webView = AppHost.loaded(AppHost.start(), 0);
        // A link hit must leave the listener returning false, and so must an image given as a
        // data: URI.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, IMAGE));
        assertFalse(longPress(webView));
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,AAAA"));
        assertFalse(longPress(webView));
        // Neither press may open the choice dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineShowsTheLoadingGifAndAsksNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the app start as if offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Cleared so the check below sees only requests made during this start.
        AppHost.requests.clear();

        MainActivity activity = AppHost.start();
        View page = AppHost.section(activity, 0).getView();
        GifImageView gif = page.findViewById(R.id.gif);
        assertTrue(gif.getDrawable() instanceof GifDrawable);
        assertEquals(0, AppHost.showingLoadingDialogs());
        // Gives any background request time to reach the server, and its posted work time to run,
        // before checking that the translator page was never asked for.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppHost.requests.contains("http://fanyi.zou.la/en/"));

        // With the section offline, back must finish the activity straight away.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoIsSwappedForTheAppIcon() throws Exception {
        MainActivity activity = AppHost.start();
        // The logo URL is answered with the app icon as a PNG; any other image URL gets null,
        // leaving that request alone.
        WebResourceResponse logo = ADFilterTool.modifyLogo(activity, "http://fanyi.zou.la/images/logo.png");
        assertEquals("image/png", logo.getMimeType());
        try (InputStream icon = activity.getAssets().open("ic_launcher.png")) {
            assertArrayEquals(icon.readAllBytes(), logo.getData().readAllBytes());
        }
        assertNull(ADFilterTool.modifyLogo(activity, "http://fanyi.zou.la/images/banner.png"));
    }

    /** Long-presses an image, picks a row of the dialog and gives back the queued download. */
    private static DownloadManager.Request chooseInDialog(WebView webView, int row, String storage) {
        // Storage state is set before the press, since the dialog's choice queues the download at
        // click time.
        ShadowEnvironment.setExternalStorageState(storage);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, IMAGE));
        assertTrue(longPress(webView));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking a row should dismiss the dialog and queue one download.
        dialog.findViewById(row).performClick();
        assertFalse(dialog.isShowing());
        DownloadManager manager = (DownloadManager) webView.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Index 0 is the first queued request; each test runs on a fresh app, so it is this
        // press's.
        return shadowOf(manager).getRequest(0);
    }

    /** The WebView's engine hands a long press to the view's listener. */
    private static boolean longPress(WebView webView) {
        return shadowOf(webView).getOnLongClickListener().onLongClick(webView);
    }

    private static void complete(Context context, long id) {
        // Sends the broadcast DownloadManager sends when a download finishes, then idles the main
        // looper so registered receivers run.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
