/*
 * Checks API's login calls against AppHost's local server: a normal page, a 404 page and a cut-off
 * answer.
 */
package danc.cisi.xiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APITest {

    /**
     * Each answer lands here as "ok body" or "code text" in arrival order, so the waits count list
     * entries.
     */
    private final List<String> answers = new ArrayList<>();

    private final Okhttp.Objectcallback callback = new Okhttp.Objectcallback() {
        @Override
        public void onSuccess(String st) {
            answers.add("ok " + st);
        }

        @Override
        public void onFailure(int code, String errst) {
            answers.add(code + " " + errst);
        }
    };

    @Test
    public void loginGivesThePageAndLogin2TheErrorCode() throws Exception {
        AppHost.serve();
        API.login(callback);
        // waitFor idles the main looper, letting the posted callback run.
        AppHost.waitFor(() -> answers.size() == 1);
        assertTrue(answers.get(0), answers.get(0).startsWith("ok <html>") && answers.get(0).contains(API.Base));

        API.login2("http://m.kekenet.com/missing", callback);
        AppHost.waitFor(() -> answers.size() == 2);
        assertEquals("404 not found", answers.get(1));

        API.login2("http://m.kekenet.com/broken", callback);
        AppHost.waitFor(() -> answers.size() == 3);
        // The broken answer ends short of its declared length, so reading the body fails and gives
        // -1.
        assertTrue(answers.get(2), answers.get(2).startsWith("-1 "));
    }
}
