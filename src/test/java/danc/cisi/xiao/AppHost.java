package danc.cisi.xiao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import danc.cisi.xiao.fragment.LoadingDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the host does, with the JVM's proxy pointed at a server on this machine. */
public class AppHost {

    /**
     * The one host the served shield list names; section pages must block it, in any letter case.
     */
    public static final String SHIELDED_HOST = "shield.example";
    /** URLs the server was asked for, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** A URL the server answers with 404, as if the site were down. */
    public static volatile String failing;
    /** While set, the shield list is held back until the latch opens. */
    public static volatile CountDownLatch shieldHeld;
    private static HttpServer server;

    /**
     * Only the first call starts the server and sets the proxy. Later calls return at once, so all
     * tests in this JVM share one server, its request list and the fields above.
     */
    public static synchronized void serve() throws IOException {
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            requests.add(url);
            // Read once, so a test clearing the field during a request cannot cause a null
            // dereference.
            CountDownLatch held = shieldHeld;
            // The URL is recorded before waiting, so tests see a held request as already asked.
            if (held != null && url.contains("Shield_gg")) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            int code = url.contains("missing") || url.equals(failing) ? 404 : 200;
            String body = url.contains("Shield_gg")
                    ? "<div class=\"div_gd\"><ul><li>" + SHIELDED_HOST + "</li></ul></div>"
                    : code == 200 ? "<html><title>page</title>" + url + "</html>" : "not found";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // a "broken" answer promises one byte more than it sends, then drops the connection
            exchange.sendResponseHeaders(code, bytes.length + (url.contains("broken") ? 1 : 0));
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Only http.proxy* is set, so only plain-HTTP URLs come here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static MainActivity start() throws IOException {
        serve();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static Fragment section(MainActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Runs the main looper until the section's WebView has loaded a page. */
    public static WebView loaded(final MainActivity activity, final int position) throws Exception {
        // The last loaded URL stays null until the section loads a page.
        waitFor(() -> shadowOf(webView(activity, position)).getLastLoadedUrl() != null);
        return webView(activity, position);
    }

    static WebView webView(MainActivity activity, int position) {
        return section(activity, position).getView().findViewById(R.id.video_webview);
    }

    /** How many loading dialogs are on screen. */
    public static int showingLoadingDialogs() {
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shadow also lists dialogs that were later closed, so only those still showing
            // count.
            if (dialog instanceof LoadingDialog && dialog.isShowing()) {
                showing++;
            }
        }
        return showing;
    }

    /**
     * Polls every 10 ms, idling the main looper so posted callbacks run. Fails after 20000 ms.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
