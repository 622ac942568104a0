package danc.cisi.xiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheTranslatorAndTurnsToTheLastSection() throws Exception {
        MainActivity activity = AppHost.start();

        WebView first = AppHost.loaded(activity, 0);
        assertEquals("http://fanyi.zou.la/en/", shadowOf(first).getLastLoadedUrl());
        assertTrue(AppHost.requests.contains("http://fanyi.zou.la/en/"));
        assertTrue(AppHost.requests.contains("http://ads.example/URL/Shield_gg.html"));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(7);
        WebView last = AppHost.loaded(activity, 7);
        assertEquals("http://m.kekenet.com/cet6/", shadowOf(last).getLastLoadedUrl());
    }
}
