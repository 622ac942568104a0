/*
 * Decides for each WebView request URL whether it should be blocked. It does this by substring
 * matching against either the adBlockUrl string-array resource or a list the caller supplies. It
 * can also swap in a bundled asset image for any request whose URL contains "logo.png". All
 * methods are static and keep no state.
 */
package danc.cisi.xiao;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ADFilterTool {

    public static boolean hasAd(Context context, String url) {
        boolean ad = false;
        String[] adUrlList = context.getResources().getStringArray(R.array.adBlockUrl);
        for (String adUrl : adUrlList) {
            if (url.contains(adUrl)) {
                ad = true;
                break;
            }
        }
        return ad;
    }

    public static WebResourceResponse modifyLogo(Context pContext, String pUrl) {


        WebResourceResponse webResourceResponse = null;

        // Returns null when the URL lacks "logo.png" or the asset cannot be opened, so the caller
        // falls back to a normal load; otherwise WebView reads the opened asset stream as the
        // response body.
        if (pUrl.contains("logo.png")) {
            try {
                InputStream open = pContext.getAssets().open("ic_launcher.png");
                webResourceResponse = new WebResourceResponse("image/png", "UTF-8", open);
                Log.e("WebResourceResponse", "WebResourceResponse:555555 ");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return webResourceResponse;
    }

    /**
     * Linear scan that returns true at the first list entry contained in pUrl; an empty list
     * always yields false.
     */
    public static boolean isGg(List<String> pStrings, String pUrl) {


        for (int i = 0; i < pStrings.size(); i++) {

            String s = pStrings.get(i);

            Log.e("img1.2345.com", "shouldIntercept: " + s + "<->");

            if (pUrl.contains(s)) {
                return true;
            }
        }


        return false;
    }

}
