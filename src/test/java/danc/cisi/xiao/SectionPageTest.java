/*
 * Before each test it starts the app, waits for section 0's page and takes the WebViewClient and
 * WebChromeClient its WebView was given. The tests then call those client methods directly rather
 * than through a real engine. Assertions read back the WebView shadow, the activity's window
 * flags, orientation and title, and the count of showing loading dialogs.
 */
package danc.cisi.xiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of a section's page, through the clients that ContentFragment gives its WebView. */
@RunWith(RobolectricTestRunner.class)
public class SectionPageTest {

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void startSectionZero() throws Exception {
        activity = AppHost.start();
        webView = AppHost.loaded(activity, 0);
        // Taken after loading, so these are the clients the section installed.
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void blocksShieldedAndListedAdHosts() {
        // A non-null response means the request was blocked; host matching ignores case, so
        // SHIELD.example matches the served shield entry.
        assertNull(client.shouldInterceptRequest(webView, "http://fanyi.zou.la/en/main.js"));
        assertNotNull(client.shouldInterceptRequest(webView, "http://SHIELD.example/banner.js"));
        assertNotNull(client.shouldInterceptRequest(webView, "http://Pos.Baidu.com/ad?id=1"));
        assertNull(client.shouldInterceptRequest(webView, "http://m.kekenet.com/style.css"));
    }

    @Test
    public void pageFinishedRunsTheScriptsAndClosesTheDialog() {
        // Counted first so the check is relative to however many sections are still loading.
        int showing = AppHost.showingLoadingDialogs();
        client.onPageFinished(webView, "http://fanyi.zou.la/en/");
        // Finishing a page loads the changeContent script and closes one loading dialog.
        assertEquals("javascript:changeContent();", shadowOf(webView).getLastLoadedUrl());
        assertEquals(showing - 1, AppHost.showingLoadingDialogs());

        chrome.onReceivedTitle(webView, "在线翻译");
        assertEquals("在线翻译", activity.getTitle().toString());
    }

    @Test
    public void linksOpenInTheSameWebView() {
        // Returning true with the URL loaded in this view keeps links inside the section.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://fanyi.zou.la/en/about.html"));
        assertEquals("http://fanyi.zou.la/en/about.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void videoGoesFullScreenAndBack() {
        // The video container sits beside the WebView in the same parent.
        ViewGroup videoView = ((View) webView.getParent()).findViewById(R.id.video_view);
        View video = new View(activity);
        // Counts calls to each show's onCustomViewHidden callback.
        int[] hidden = new int[2];

        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(video, videoView.getChildAt(0));
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(fullScreen());

        // A second show while one is on screen is refused: its callback is told at once and the
        // container keeps one child.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(1, videoView.getChildCount());

        // Hiding calls the first callback once and undoes every change: container empty and gone,
        // WebView shown, portrait, not full screen.
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertEquals(0, videoView.getChildCount());
        assertEquals(View.GONE, videoView.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(fullScreen());

        assertNotNull(chrome.getDefaultVideoPoster());
        assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);
    }

    @Test
    public void backLeavesVideoThenGoesBackThenFinishes() {
        int[] hidden = new int[1];
        chrome.onShowCustomView(new View(activity), () -> hidden[0]++);
        // The first back leaves the video without finishing, the next goes back in history while
        // possible, and the last, with no history, blanks the page and finishes.
        activity.onBackPressed();
        assertEquals(1, hidden[0]);
        assertFalse(fullScreen());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    private boolean fullScreen() {
        // True when the window's full-screen flag bit is set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
