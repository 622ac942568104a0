/*
 * Starts MainActivity against AppHost's local server and checks which pages its sections load: the
 * first section at start-up, the last after paging to it, a first section whose page request
 * fails, and none when the activity is left mid-load.
 */
package danc.cisi.xiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheTranslatorAndTurnsToTheLastSection() throws Exception {
        MainActivity activity = AppHost.start();

        WebView first = AppHost.loaded(activity, 0);
        assertEquals("http://fanyi.zou.la/en/", shadowOf(first).getLastLoadedUrl());
        // Both the page and the shield list go through the local proxy, so the server records
        // them.
        assertTrue(AppHost.requests.contains("http://fanyi.zou.la/en/"));
        assertTrue(AppHost.requests.contains("http://ads.example/URL/Shield_gg.html"));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(7);
        WebView last = AppHost.loaded(activity, 7);
        assertEquals("http://m.kekenet.com/cet6/", shadowOf(last).getLastLoadedUrl());
    }

    @Test
    public void aSectionWhosePageRequestFailsStillOpensItsWebView() throws Exception {
        // The server answers this URL with 404, and the WebView should load it regardless.
        AppHost.failing = "http://fanyi.zou.la/en/";
        try {
            WebView first = AppHost.loaded(AppHost.start(), 0);
            assertEquals("http://fanyi.zou.la/en/", shadowOf(first).getLastLoadedUrl());
        } finally {
            // The field is static and shared across tests, so it must be cleared.
            AppHost.failing = null;
        }
    }

    @Test
    public void backWhileASectionLoadsLeavesAndSetsUpNoPageForTheGoneScreen() throws Exception {
        AppHost.serve();
        AppHost.requests.clear();
        // Holding back the shield list keeps section 0 mid-load while back is pressed and the
        // activity destroyed.
        AppHost.shieldHeld = new CountDownLatch(1);
        WebView first;
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            first = AppHost.webView(activity, 0);
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            // Runs the lifecycle to destroy while the load is still held.
            controller.pause().stop().destroy();
        } finally {
            // Released in finally so the server thread is never left waiting.
            AppHost.shieldHeld.countDown();
            AppHost.shieldHeld = null;
        }
        AppHost.waitFor(() -> AppHost.requests.contains("http://ads.example/URL/Shield_gg.html"));
        // Gives the released answer time to come back and its posted work time to run; the gone
        // section's WebView must still have loaded nothing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(first).getLastLoadedUrl());
    }
}
