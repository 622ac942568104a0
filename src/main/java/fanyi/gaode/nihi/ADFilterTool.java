/*
 * Decides, for URLs a WebView requests, whether they match a block list, and can swap a bundled
 * image in for a page logo. hasAd checks the adBlockUrl string-array resource and isGg checks a
 * list the caller supplies. Both are plain substring tests that stop at the first hit. modifyLogo
 * returns a response or null, so a WebViewClient can fall back to the network.
 */
package fanyi.gaode.nihi;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import danc.cisi.xiao.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ADFilterTool{
    /**
     * Returns true as soon as any adBlockUrl entry occurs anywhere inside url. An empty entry
     * would match every url.
     */
    public static boolean hasAd(Context context, String url){
        String[] adUrls = context.getResources().getStringArray(R.array.adBlockUrl);
        for (String adUrl : adUrls){
            if (url.contains(adUrl)){
                return true;
            }
        }
        return false;
    }
    /**
     * Uses the same substring test against a list filled by the caller and logs each entry it
     * tries. An empty list yields false.
     */
    public static boolean isGg(List<String> ggList, String url){
        for (int i = 0; i < ggList.size(); i++) {
            String gg = ggList.get(i);
            Log.e("img1.2345.com", "shouldIntercept: "+gg+"<->");
            if (url.contains(gg)){
                return true;
            }
        }
      return false;
    }
    /**
     * Null means no substitution. Only URLs containing logo.png get the asset ic_launcher.png as a
     * PNG stream, and a missing asset also leaves null.
     */
    public static WebResourceResponse modifyLogo(Context context, String url){
        WebResourceResponse response = null;
        if (url.contains("logo.png")){//根据url判断是否是要修改的资源
            try {
                InputStream localCopy = context.getAssets().open("ic_launcher.png");
                response = new WebResourceResponse("image/png", "UTF-8", localCopy);
                Log.e("WebResourceResponse", "WebResourceResponse:555555 ");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
