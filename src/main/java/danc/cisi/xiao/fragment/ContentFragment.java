/*
 * Shows one of eight fixed pages, chosen by the "title" argument "0" to "7", in a WebView with ad
 * filtering, full-screen video and long-press image saving. onCreateView checks connectivity and
 * either inflates an error view with a GIF or calls initData. initData fetches the page URL with
 * Okhttp and then, on success or failure, calls getData, which scrapes a block list from
 * mShieldUrl on a background thread. getData then posts to mHandler, which calls initwidget on the
 * main thread, so mStringList is filled before the WebView issues any request. NoAdWebViewClient
 * blocks requests matching that list or the resource list, injects scripts that hide page
 * elements, and dismisses the loading dialog.
 */
package danc.cisi.xiao.fragment;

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

    private static final String KEY = "title";
    private static final int MESSAGE_ID = 1;
    private LayoutInflater inflater;
    private ViewGroup container;

    private WebView videowebview;
    private FrameLayout videoview;
    private xWebChromeClient xwebchromeclient;
    private View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    /**
     * Set from onConfigurationChanged: true in portrait, false in landscape.
     */
    private Boolean islandport = true;
    /**
     * The page whose list items getData turns into URL fragments to block.
     */
    private String mShieldUrl = "http://ads.example/URL/Shield_gg.html";


    /**
     * Filled by getData on its background thread with the text of each li item; read by
     * NoAdWebViewClient.shouldInterceptRequest for every request.
     */
    private List<String> mStringList;
    private View view;


    private String url;

    private LoadingDialog dialog;


    /**
     * Defines a page function that returns every div whose className equals sClass exactly, so a
     * div carrying additional classes is not matched.
     */
    private String getClassJs = "javascript:function getClass(parent,sClass){ var aEle=parent.getElementsByTagName('div'); var aResult=[]; var i=0; for(i<0;i<aEle.length;i++){ if(aEle[i].className==sClass){ aResult.push(aEle[i]); } }; return aResult; }";
    /**
     * Hides the first div of class top-Adv and the first of class shareok; if either has no match,
     * reading style of undefined throws and the remaining statements do not run.
     */
    private String changeContentJs = "javascript:function changeContent() { getClass(document,'top-Adv')[0].style.display='none';getClass(document,'top-Adv')[0].style.visibility='hidden';getClass(document,'shareok')[0].style.display='none';getClass(document,'shareok')[0].style.visibility='hidden';}";
    private String str1;

    public ContentFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        initView();
        return view;
    }

    /**
     * The loading dialog shown here is dismissed either in the offline branch below or in
     * onPageFinished.
     */
    public void initView() {

        mStringList = new ArrayList<>();
        Log.e("00000", "initView: ");

        dialog = new LoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);// 设置是否可以通过点击Back键取消
        dialog.show();


        if (isConnected(getActivity())) {

            view = inflater.inflate(R.layout.content_fragment, container, false);
            initData();
            Log.e("isConnected", "initView000: ");
        } else {

            view = inflater.inflate(R.layout.error, container, false);
            dialog.dismiss();
            GifImageView gif = view.findViewById(R.id.gif);

            GifDrawable gifDrawable = null;
            try {
                gifDrawable = new GifDrawable(getResources(), R.drawable.loading);
                gif.setImageDrawable(gifDrawable);

            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void initData() {
        final StringBuilder sb = new StringBuilder();

        // Arguments come from newInstance; the string is matched against "0" to "7" below.
        String title = getArguments().getString(KEY);

        Log.e("TAG00", "initData: " + title);


        // The checks are separate ifs, but since the values differ at most one assigns url; any
        // other title leaves url null.
        if ("0".equals(title)) {

            url = "http://fanyi.zou.la/en/";

        }
        if ("1".equals(title)) {

            url = "http://m.kekenet.com/";

        }

        if ("2".equals(title)) {

            url = "http://m.kekenet.com/Article/";

        }
        if ("3".equals(title)) {

            url = "http://m.kekenet.com/kouyu/";

        }
        if ("4".equals(title)) {

            url = "http://m.kekenet.com/broadcast/";

        }
        if ("5".equals(title)) {

            url = "http://m.kekenet.com/broadcast/bbc/";

        }
        if ("6".equals(title)) {

            url = "http://m.kekenet.com/cet4/";

        }
        if ("7".equals(title)) {

            url = "http://m.kekenet.com/cet6/";

        }

        // Both outcomes continue to getData, so the WebView is loaded whether or not this fetch
        // succeeds.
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

    /**
     * Runs on the main thread via mHandler, only after getData has finished filling mStringList.
     */
    private void initwidget(String pUrl) {

        videoview = view.findViewById(R.id.video_view);

        videowebview = view.findViewById(R.id.video_webview);
        /*获取下载图片#long OnClick*/
        videowebview.setOnLongClickListener(this);
        WebSettings ws = videowebview.getSettings();
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //自适应屏幕
        ws.setSavePassword(true);                    // 保存密码
        ws.setSaveFormData(true);                    // 保存表格数据
        ws.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        ws.setBuiltInZoomControls(true);
        ws.setJavaScriptEnabled(true);                // 打开脚本支持
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(true);
        /* JavaScript can open popup window. */
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setGeolocationEnabled(true);
        ws.setDomStorageEnabled(true);                // 设置是否开启DOM存储，默认false
        ws.setDatabaseEnabled(true);                // 设置是否开启数据库存储API权限，默认false
        ws.setUseWideViewPort(true);                // 将图片调整到适合WebView的大小
        ws.setAllowFileAccess(true);                // 设置可以访问文件
        ws.setSupportZoom(true);                    // 设置支持缩放
        ws.setLoadWithOverviewMode(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        // Cached copies are served even when stale; the network is used only when nothing is
        // cached.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        xwebchromeclient = new xWebChromeClient();
        videowebview.setWebChromeClient(xwebchromeclient);

        Log.e("onCress", "initwidget:88888" + pUrl);
        videowebview.loadUrl(pUrl);
        videowebview.setWebViewClient(new NoAdWebViewClient(getActivity(), pUrl));

    }

    public class xWebChromeClient extends WebChromeClient {

        private Bitmap xdefaltvideo;
        private View xprogressvideo;


        /**
         * Rotates to landscape and hides the page; if a video view is already shown, the new one
         * is told to hide and the existing one stays. Otherwise the view goes into videoview and
         * the host is asked for full screen.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            if (islandport) {
            }

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            videowebview.setVisibility(View.GONE);

            // if a view already exists then immediately terminate the new one

            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            videoview.addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
            videoview.setVisibility(View.VISIBLE);


            /*通过回调进入全屏*/
            FullScreenUtil.doFullScreen(true);


        }

        @Override
        public void onHideCustomView() {

            // Returns early when no video is in full screen, so repeated calls, e.g. from
            // onBackPressed and the WebView itself, do nothing.
            if (xCustomView == null)// 不是全屏播放状态
                return;

            Log.i("xWebChromeClient", "onHideCustomView===>>>" + API.TIME);

            // Hide the custom view.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            xCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            videoview.removeView(xCustomView);
            xCustomView = null;
            videoview.setVisibility(View.GONE);
            // Notifies WebView that its custom view is gone, after the view has already been
            // detached here.
            xCustomViewCallback.onCustomViewHidden();

            videowebview.setVisibility(View.VISIBLE);


            /*通过回调退出全屏*/
            FullScreenUtil.doFullScreen(false);

        }


        // 视频加载时的图
        @Override
        public Bitmap getDefaultVideoPoster() {
            // Decoded once on first request and reused for every later call.
            if (xdefaltvideo == null) {
                xdefaltvideo = BitmapFactory.decodeResource(getResources(), R.drawable.videoicon);
            }
            return xdefaltvideo;
        }

        // 视频加载时进程loading
        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once and reused; inflating with a null parent leaves layout parameters to
            // whoever attaches it.
            if (xprogressvideo == null) {
                xprogressvideo = LayoutInflater.from(getActivity()).inflate(R.layout.video_loading_progress, null);

            }
            return xprogressvideo;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            getActivity().setTitle(title);
        }

        //监听网页载入进度
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.d("SEARCH_TAG", "on page progress changed and progress is " + newProgress);
        }
    }

    public boolean inCustomView() {
        return (xCustomView != null);
    }

    public void hideCustomView() {

        xwebchromeclient.onHideCustomView();
    }


    /**
     * Back is handled in order: leave full-screen video, else go back in WebView history, else
     * blank the page, finish the activity and let BackHandlerHelper decide the return value. The
     * first two cases report the press as handled.
     */
    @Override
    public boolean onBackPressed() {

        boolean b = true;

        // 如果全屏播放视频，则退出全屏
        if (inCustomView()) {
            hideCustomView();
        }
        // 返回网页上一页
        else if (videowebview != null && videowebview.canGoBack()) {
            videowebview.goBack();
        }
        else {
            if (videowebview != null) {
                videowebview.loadUrl("about:blank");
            }
            getActivity().finish();

            Log.i("testwebview", "===>>>2");
            b = BackHandlerHelper.handleBackPress(this);

        }

        return b;

    }

    @Override
    //监听屏幕的变化
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("testwebview", "=====<<<  onConfigurationChanged  >>>=====");
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
        {
            Log.i("webview", "   现在是横屏1");
            islandport = false;

        } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            Log.i("webview", "   现在是竖屏1");
            islandport = true;
        }

    }

    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        // Only image and image-anchor hits qualify; for these, getExtra holds the image URL.
        WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
        int type = hr.getType();

        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            final String imageUrl = hr.getExtra();
            // Only URLs starting with "http" open the dialog; others, such as data: images, return
            // false and leave the long press to default handling.
            if (imageUrl.startsWith("http")) {

                View inflate = getLayoutInflater(null).inflate(R.layout.dialog_layout, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(inflate).create();
                inflate.findViewById(R.id.save_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downLoad(imageUrl, false);
                        alertDialog.dismiss();
                    }
                });
                inflate.findViewById(R.id.wall_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downLoad(imageUrl, true);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                result = true;
            }
        }

        return result;

    }

    private void downLoad(String imageUrl, boolean wall) {
        // The display size in pixels becomes the desired wallpaper dimensions if the user picks
        // the wallpaper option.
        int desiredMinimumWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int desiredMinimumHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        FileDownLoad d = new FileDownLoad(getActivity(), imageUrl, "png",
                desiredMinimumWidth, desiredMinimumHeight, wall);
        // The image URL becomes the download title in the notification.
        d.enqueue(getActivity(), imageUrl, "图片下载");
    }

    //检查网络连接
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取网络连接管理
        if (cm != null) {
            //获取NetworkInfo对象
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            //判断NetworkInfo对象是否为空
            if (networkInfo != null && networkInfo.isConnected()) {
                // Counts as connected only when an active network exists, reports isConnected, and
                // its state is CONNECTED.
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED)//连接
                    return true;

            }

        }

        return false;
    }


    /**
     * Stores pStr under "title", which initData maps to one of the fixed page URLs.
     */
    public static ContentFragment newInstance(String pStr) {
        ContentFragment fragment = new ContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY, pStr);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 拦截广告请求的WebViewClient，页面内跳转仍在当前WebView中打开
     */
    public class NoAdWebViewClient extends WebViewClient {
        /**
         * Supplies resources for ADFilterTool.hasAd; homeurl is the page URL this client was
         * created for.
         */
        private Context context;
        private String homeurl;

        public NoAdWebViewClient(Context context, String homeurl) {
            this.context = context;
            this.homeurl = homeurl;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webviewtest", "shouldOverrideUrlLoading: " + url);
            videowebview.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling means pages with certificate errors are not loaded at all.
            handler.cancel();
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // Matching uses the lowercased URL, so block-list entries containing uppercase letters
            // never match; the fixed home URLs are already lowercase.
            url = url.toLowerCase();
            Log.e("URLWeb", "shouldInterceptRequest: " + url);

            if (url.contains(homeurl)) {
                Log.e("rul+web", "第一层if错误: ");
                return super.shouldInterceptRequest(view, url);
            } else {

                Log.e("rul+web", "第一层if: " + homeurl + "<>" + url);
                if (ADFilterTool.isGg(mStringList, url)) {
                    //返回空的WebResourceResponse以拦截该请求
                    return new WebResourceResponse(null, null, null);
                } else if (ADFilterTool.hasAd(context, url)) {
                    // A response with a null stream stands in for the resource, so the request
                    // never reaches the network.
                    Log.e("rul+web", "第二层if错误: ");

                    return new WebResourceResponse(null, null, null);

                } else {


                    Log.e("rul+web", "第二层if: " + ADFilterTool.hasAd(context, url));
                    return super.shouldInterceptRequest(view, url);

                }
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.e("onPageFinished", "onPageFinished" + ":--------->> " + url);
            if (url != null) {

                // The three loads define getClass, then changeContent, then call changeContent, so
                // the order matters.
                view.loadUrl(getClassJs);
                view.loadUrl(changeContentJs);
                view.loadUrl("javascript:changeContent();");

                super.onPageFinished(view, url);
            }

            // Runs after every page finish, including later navigations; dismissing a dialog that
            // is not showing has no effect.
            dialog.dismiss();


        }

    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Fetches pUrl with Jsoup on a new thread and adds the text of each li inside div.div_gd to
     * mStringList. On IOException the list keeps whatever was added, and the message is still sent
     * so the page loads anyway.
     */
    private void getData(final String pUrl) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                Document document = null;
                try {

                    document = Jsoup.connect(pUrl).get();

                    Elements div_gd = document.select("div.div_gd");

                    Log.e("div", "div: " + div_gd);

                    Elements li = div_gd.select("li");
                    for (int i = 0; i < li.size(); i++) {

                        Element mLi = li.get(i);
                        Log.e("mLi", "run: " + mLi);
                        mStringList.add(mLi.text());
                    }

                } catch (IOException pE) {
                    pE.printStackTrace();
                }

                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_ID;
                mHandler.sendMessage(msg);

            }
        }).start();


    }

    /**
     * Created when the fragment is constructed, so handleMessage runs on that thread's looper. The
     * getActivity check skips loading when the fragment is no longer attached.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MESSAGE_ID == msg.what && getActivity() != null) {

                initwidget(url);

            }
        }
    };


}
