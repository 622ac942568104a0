/*
 * Shows one of several fixed web pages, picked by a title argument, in a WebView. The WebView
 * blocks requests matching a remote list or a resource list, hides page elements with injected
 * JavaScript, plays video full screen, and offers to save long-pressed images or set them as
 * wallpaper. On creation it shows a loading dialog, fetches the page once with Okhttp, then
 * scrapes the block list on a background thread. A Handler message returns control to the main
 * thread, where initwidget builds and loads the WebView, and onPageFinished dismisses the dialog.
 * Back presses first leave full-screen video, then walk the WebView history, then finish the
 * activity.
 */
package fanyi.gaode.nihi.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.github.ikidou.fragmentBackHandler.BackHandlerHelper;
import com.github.ikidou.fragmentBackHandler.FragmentBackHandler;

import danc.cisi.xiao.ADFilterTool;
import danc.cisi.xiao.API;
import danc.cisi.xiao.FileDownLoad;
import danc.cisi.xiao.FullScreenUtil;
import danc.cisi.xiao.Okhttp;
import danc.cisi.xiao.R;
import danc.cisi.xiao.fragment.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ContentFragment extends Fragment implements View.OnLongClickListener, FragmentBackHandler {
    private LayoutInflater inflater;
    private ViewGroup container;
    private View view;

    private xWebChromeClient xwebchromeclient;
    private FrameLayout videoview;
    private View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    private WebView videowebview;
    private static final String KEY = "title";
    /**
     * Last orientation reported to onConfigurationChanged: true for portrait, false for landscape.
     */
    private Boolean islandport = true;
    /**
     * Block-list entries scraped from mShieldUrl. They are filled on a background thread and read
     * by shouldInterceptRequest.
     */
    private List<String> mStringList;
    private LoadingDialog dialog;
    private String mShieldUrl = "http://config.example/URL/Shield_gg.html";
    /**
     * Defines getClass in the page, which returns every div under parent whose className equals
     * sClass exactly. A div carrying extra classes does not match.
     */
    private String getClassJs = "javascript:function getClass(parent,sClass){ var aEle=parent.getElementsByTagName('div'); var aResult=[]; var i=0; for(i<0;i<aEle.length;i++){ if(aEle[i].className==sClass){ aResult.push(aEle[i]); } }; return aResult; }";
    /**
     * Hides the first top-Adv div and the first shareok div. On a page lacking either one, [0] is
     * undefined and the function throws at that point, so later lines do not run.
     */
    private String changeContentJs = "javascript:function changeContent() { getClass(document,'top-Adv')[0].style.display='none';getClass(document,'top-Adv')[0].style.visibility='hidden';getClass(document,'shareok')[0].style.display='none';getClass(document,'shareok')[0].style.visibility='hidden';}";
    /**
     * Page chosen in initData from the title argument. It stays null for any title outside "0" to
     * "7".
     */
    private String url;
    private static final int MESSAGE_ID = 1;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept because initView decides which layout to inflate only after checking connectivity.
        this.inflater = inflater;
        this.container = container;
        initView();
        return view;
    }

    public void initView() {
        // A fresh list each time the view is created, so entries from an earlier view are dropped.
        mStringList = new ArrayList<>();
        Log.e("00000", "initView: ");
        dialog = new LoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        // The dialog stays up until onPageFinished, or is dismissed at once below when offline.
        dialog.show();
        if (isConnected(getActivity())) {

            view = inflater.inflate(R.layout.content_fragment, container, false);
            initData();
            Log.e("isConnected", "initView000: ");
        } else {
            // The offline layout only shows an animated GIF. Nothing here reloads the page once
            // the network returns.
            view = inflater.inflate(R.layout.error, container, false);
            dialog.dismiss();
            GifImageView gif = view.findViewById(R.id.gif);
            GifDrawable gifDrawable = null;
            try {
                gifDrawable = new GifDrawable(getResources(), R.drawable.loading);
                gif.setImageDrawable(gifDrawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initData() {
        final StringBuilder sb = new StringBuilder();
        // Arguments come from newInstance. A fragment created another way has null arguments, and
        // this call throws.
        String string = getArguments().getString(KEY);
        Log.e("TAG00", "initData: " + string);
        // Each known title maps to one page, for example "3" gives the kouyu section. Because the
        // ifs are independent, an unknown title leaves url null.
        if ("0".equals(string)) {
            url = "http://fanyi.zou.la/en/";
        }
        if ("1".equals(string)) {
            url = "http://m.kekenet.com/";
        }
        if ("2".equals(string)) {
            url = "http://m.kekenet.com/Article/";
        }
        if ("3".equals(string)) {
            url = "http://m.kekenet.com/kouyu/";
        }
        if ("4".equals(string)) {
            url = "http://m.kekenet.com/broadcast/";
        }
        if ("5".equals(string)) {
            url = "http://m.kekenet.com/broadcast/bbc/";
        }
        if ("6".equals(string)) {
            url = "http://m.kekenet.com/cet4/";
        }
        if ("7".equals(string)) {
            url = "http://m.kekenet.com/cet6/";
        }
        // Whether the fetch succeeds or fails, control goes on to getData, so the block list is
        // scraped and the page loads either way.
        Okhttp.get(url, null, new Okhttp.Objectcallback() {
            @Override
            public void onSuccess(String st) {
                sb.append(st);
                getData(mShieldUrl);
            }

            @Override
            public void onFailure(int code, String errst) {
                getData(mShieldUrl);
            }
        });
    }


    private void initwidget(final String pageUrl) {
        // Reached only through mHandler on the main thread, after the block-list thread has
        // finished.
        videoview = view.findViewById(R.id.video_view);
        videowebview = view.findViewById(R.id.video_webview);
        videowebview.setOnLongClickListener(ContentFragment.this);
        WebSettings ws = videowebview.getSettings();
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        ws.setSavePassword(true);
        ws.setSaveFormData(true);// 保存表单数据
        ws.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        ws.setBuiltInZoomControls(true);   //设置内置的缩放控件。若为false，则该WebView不可缩放
        ws.setJavaScriptEnabled(true); // 启用js
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setGeolocationEnabled(true); // 启用地理定位
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);

        ws.setUseWideViewPort(true);
        ws.setAllowFileAccess(true); //设置可以访问文件
        ws.setSupportZoom(true); //支持缩放
        ws.setLoadWithOverviewMode(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        // LOAD_CACHE_ELSE_NETWORK serves a cached copy even when it is stale, so page updates may
        // not show until the cache is cleared.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets pages loaded over https pull subresources over http.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        xwebchromeclient = new xWebChromeClient();
        videowebview.setWebChromeClient(xwebchromeclient);
        Log.e("onCress", "initwidget:88888" + pageUrl);
        // pageUrl is also passed to NoAdWebViewClient as the home URL, and requests containing it
        // are never filtered.
        videowebview.loadUrl(pageUrl);
        videowebview.setWebViewClient(new NoAdWebViewClient(getActivity(), pageUrl));
    }


    public class NoAdWebViewClient extends WebViewClient {
        private String homeurl;
        private Context context;//自己看内存使用情况，传activity 或者Application

        public NoAdWebViewClient(Context context, String homeurl) {
            this.context = context;
            this.homeurl = homeurl;
        }

        /**
         * Reloads every navigation in this same WebView, and returning true stops the default
         * handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webviewtest", "shouldOverrideUrlLoading: " + url);
            videowebview.loadUrl(url);
            return true;
        }

        /**
         * Cancelling makes any page with a certificate error fail instead of proceeding.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            url = url.toLowerCase();// 转小写
            Log.e("URLWeb", "shouldInterceptRequest: " + url);
            if (!url.contains(homeurl)) {
                Log.e("rul+web", "第一层if: "+homeurl+"<>"+url);
                // mStringList is written by the scraping thread. That thread has already sent its
                // message before initwidget creates this client, so the list is complete by the
                // time requests arrive.
                if (ADFilterTool.isGg(mStringList, url)) {
                    // Null MIME type, encoding and stream give the WebView no content for this
                    // resource.
                    return new WebResourceResponse(null, null, null);
                }

                if (!ADFilterTool.hasAd(context, url)) {
                    Log.e("rul+web", "第二层if: " + ADFilterTool.hasAd(context, url));
                    return super.shouldInterceptRequest(view, url);
                } else {
                    Log.e("rul+web", "第二层if错误: ");
                    return new WebResourceResponse(null, null, null);
                }
            }
            Log.e("rul+web", "第一层if错误: ");
            return super.shouldInterceptRequest(view, url);
        }


        /**
         * The injection order matters: getClass must exist before changeContent is defined and
         * called. This runs for every finished page, and dismissing an already closed dialog does
         * nothing.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.e("onPageFinished", "onPageFinished:--------->> " + url);

            if (url != null) {
                //这里有数据时  就会自动运行该代码   注入js
                view.loadUrl(getClassJs);
                view.loadUrl(changeContentJs);
                view.loadUrl("javascript:changeContent();");
                super.onPageFinished(view, url);
            }
            dialog.dismiss();
        }

    }


    public class xWebChromeClient extends WebChromeClient {
        /**
         * Decoded once in getDefaultVideoPoster and reused for every later call.
         */
        private Bitmap xdefaltvideo;
        private View xprogressvideo;

        /**
         * Forces landscape and hides the WebView before checking for an existing custom view. A
         * second request is refused through its callback. Otherwise the video view is hosted in
         * videoview and the host goes full screen, which needs a listener registered in
         * FullScreenUtil.
         */
        @Override
        // 播放网络视频时全屏会被调用的方法
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (islandport) {
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // 如果一个视图已经存在，那么立刻终止
            videowebview.setVisibility(View.GONE);
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            videoview.addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
            videoview.setVisibility(View.VISIBLE);
            FullScreenUtil.doFullScreen(true);
        }

        /**
         * Reverses onShowCustomView: it returns to portrait, removes the custom view, and clears
         * xCustomView so inCustomView turns false. It then notifies the WebView through the stored
         * callback, shows the page again and leaves full screen.
         */
        @Override
        // 视频播放退出全屏会被调用的
        public void onHideCustomView() {
            if (xCustomView == null)// 不是全屏播放状态
                return;
            Log.i("xWebChromeClient", "onHideCustomView===>>>" + API.TIME);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            xCustomView.setVisibility(View.GONE);
            videoview.removeView(xCustomView);
            xCustomView = null;
            videoview.setVisibility(View.GONE);
            xCustomViewCallback.onCustomViewHidden();
            videowebview.setVisibility(View.VISIBLE);
            FullScreenUtil.doFullScreen(false);
        }

        @Override
        //  缺省图
        public Bitmap getDefaultVideoPoster() {
            if (xdefaltvideo == null) {
                xdefaltvideo = BitmapFactory.decodeResource(getResources(), R.drawable.videoicon);
            }
            return xdefaltvideo;
        }

        /**
         * Inflated once without a parent and reused for every video load.
         */
        @Override
        // 视频加载时进程loading
        public View getVideoLoadingProgressView() {
            if (xprogressvideo == null) {
                xprogressvideo = LayoutInflater.from(getActivity()).inflate(
                        R.layout.video_loading_progress, null);
            }
            return xprogressvideo;
        }

        /**
         * Mirrors the loaded page's title into the activity title.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            getActivity().setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.d("SEARCH_TAG", "on page progress changed and progress is " + newProgress);
        }

    }

    /**
     * Only an image hit whose URL starts with http opens the dialog, and that press is then
     * consumed. Returning false for anything else lets the WebView's default long-press handling
     * run. Save downloads the image, and Wall downloads it and then sets it as wallpaper.
     */
    @Override
    public boolean onLongClick(View v) {
        final WebView webView = (WebView) v;
        final WebView.HitTestResult result = webView.getHitTestResult();
        int type = result.getType();
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            final String imageUrl = result.getExtra();
            if (imageUrl.startsWith("http")) {
                View view = this.getLayoutInflater(null).inflate(R.layout.dialog_layout, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setView(view)
                        .create();
                view.findViewById(R.id.save_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downLoad(imageUrl, false);
                        alertDialog.dismiss();
                    }
                });
                view.findViewById(R.id.wall_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downLoad(imageUrl, true);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return true;
            }
        }
        return false;
    }


    /**
     * 下载
     */
    private void downLoad(String imageUrl, boolean isWall) {
        // The display size in pixels becomes the wallpaper's suggested dimensions. The image URL
        // serves both as the download source and as the notification title.
        int desiredMinimumWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int desiredMinimumHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        FileDownLoad load = new FileDownLoad(getActivity(), imageUrl, "png", desiredMinimumWidth, desiredMinimumHeight, isWall);

        load.enqueue(getActivity(), imageUrl, "图片下载");
    }

    public boolean inCustomView() {
        return (xCustomView != null);
    }

    /**
     * Called only when inCustomView is true, which means initwidget has already created
     * xwebchromeclient.
     */
    public void hideCustomView() {
        xwebchromeclient.onHideCustomView();
    }


    /**
     * Returns true when the press is handled here. The final branch blanks the page and finishes
     * the activity, then returns what BackHandlerHelper reports for this fragment's children.
     */
    @Override
    public boolean onBackPressed() {
        // 按下键时
        if (inCustomView()) {
            hideCustomView();

        } else if (videowebview != null && videowebview.canGoBack()) {
            // 如果历史列表里有网址
            videowebview.goBack();
        } else {
            if (videowebview != null) {
                videowebview.loadUrl("about:blank");
            }
            getActivity().finish();
            Log.i("testwebview", "===>>>2");
            return BackHandlerHelper.handleBackPress(this);
        }
        return true;

    }


    /**
     * Updates islandport whenever the host reports a landscape or portrait change. Other
     * orientation values leave it unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("testwebview", "=====<<<  onConfigurationChanged  >>>=====");
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("webview", "   现在是横屏1");
            islandport = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("webview", "   现在是竖屏1");
            islandport = true;
        }

    }

    /**
     * True only when a connectivity service exists and its active network reports connected.
     * Otherwise the result is false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }


    /**
     * The title string, "0" to "7", selects the page that initData loads.
     */
    public static ContentFragment newInstance(String title) {
        ContentFragment contentFragment = new ContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY, title);
        contentFragment.setArguments(bundle);
        return contentFragment;
    }


    /**
     * The Jsoup fetch runs on its own thread, off the main thread. The text of each li inside
     * div.div_gd becomes a block-list entry. Even when the fetch fails, the message is still sent,
     * so the page loads without those entries.
     */
    private void getData(final String pageUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Document doc;
                try {
                    doc = Jsoup.connect(pageUrl).get();
                    Elements div = doc.select("div.div_gd");
                    Log.e("div", "div: " + div);
                    Elements li = div.select("li");
                    for (int i = 0; i < li.size(); i++) {
                        Element mLi = li.get(i);
                        Log.e("mLi", "run: " + mLi);
                        mStringList.add(mLi.text());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_ID;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Created with no looper argument, so it binds to the creating thread's looper, here the main
     * thread. The getActivity check skips building the WebView once the fragment is detached.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MESSAGE_ID == msg.what && getActivity() != null) {
                initwidget(url);
            }
        }
    };

    /**
     * Stops neither the scraping thread nor mHandler, so a late message is held back only by
     * handleMessage's getActivity check.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
