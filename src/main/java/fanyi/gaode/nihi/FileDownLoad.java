/*
 * Downloads one image URL through the system DownloadManager into the public Downloads folder.
 * When the matching download-complete broadcast arrives, it either sets the image as wallpaper or
 * shows a saved toast. The constructor registers the receiver and builds the request, enqueue
 * submits it and stores the id, and the inner receiver acts only on a broadcast carrying that id.
 * The request, id and predicted path are shared instance state, so enqueue must follow
 * construction, and the receiver unregisters itself after its first match.
 */
package fanyi.gaode.nihi;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * 功    能：下载工具类
 */
public class FileDownLoad {
    /**
     * Id returned by the last enqueue, and 0 while nothing is queued. The receiver compares each
     * broadcast's download id against it.
     */
    private long id;
    private DownloadManager manager;
    private DownloadManager.Request request;
    private String type;
    private boolean wall;
    private int desiredMinimumWidth;
    private int desiredMinimumHeight;
    /**
     * Absolute file path predicted in the constructor when external storage is mounted. Otherwise
     * it stays null until setWallpaper adopts the path it is given.
     */
    private String pathStr;
    private Context mcontext;
    /**
     * Set to null once the receiver has unregistered itself after the matching download.
     */
    private RequestCompleteReceiver completeReceiver;


    /**
     * @param context  上下文参数
     * @param url      图片路径
     * @param mimeType 图片文件格式
     */
    public FileDownLoad(Context context, String url, String mimeType, int desiredMinimumWidth, int desiredMinimumHeight, boolean wall) {
        mcontext = context;
        this.wall=wall;
        this.desiredMinimumWidth = desiredMinimumWidth;
        this.desiredMinimumHeight = desiredMinimumHeight;
        // Registered with the given context and removed by the receiver after the first matching
        // completion, so each instance reports a single download.
        completeReceiver = new RequestCompleteReceiver();
        //注册广播接收者，监听下载状态
        context.registerReceiver(completeReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        type = mimeType;
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        request = new DownloadManager.Request(Uri.parse(url));
        //设置允许使用的网络类型，这里是移动网络和wifi都可以
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

        //android3.0以上的版本才有setNotificationVisibility方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //下载过程和下载完成后通知栏有通知消息
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        //在手机下载界面能显示
        request.setVisibleInDownloadsUi(true);

        //若要判断SD卡是否插入，在读写内存卡权限
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The destination is set only while external storage is mounted. Otherwise
            // DownloadManager uses its default location and pathStr stays null.
            File file = Environment.
                    getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (file.exists()) {
            } else {
                file.mkdirs();
            }
            Log.e("TAG", file.getAbsolutePath());
            //获取文件名字
            String pathStr = url.substring(url.lastIndexOf("/"));
            this.pathStr = file.getAbsolutePath() + "/" + pathStr;
            Log.e("图片下载路径", this.pathStr);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pathStr);
        }
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // getFileExtensionFromUrl gives png for .../c.png and the map turns that into image/png.
        // An unknown extension yields null.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        request.setMimeType(mimeString);
    }

    //设置壁纸
    private void setWallpaper(String path) {
        // Prefers the constructor's predicted path and uses the argument only when that is empty.
        // It decodes the whole file into a Bitmap, suggests the screen size to WallpaperManager,
        // then sets the bitmap.
        try {
            //从路径中获取Bitmap
            if (TextUtils.isEmpty(pathStr)) {
                pathStr = path;
            }

            // decodeFile returns null when the file cannot be read or decoded.
            Bitmap bitmap = BitmapFactory.decodeFile(pathStr);
            //初始化WallpaperManager
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(mcontext);

            //设置当前壁纸宽度
            wallpaperManager.suggestDesiredDimensions(desiredMinimumWidth, desiredMinimumHeight);

            //设置壁纸
            wallpaperManager.setBitmap(bitmap);

            Toast.makeText(mcontext, "壁纸设置成功", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {

            e.printStackTrace();

        }
    }

    public void enqueue(Context context, String resourceFileName, String showName) {
        // Cancels and removes this instance's earlier download first, so only one id is tracked at
        // a time. resourceFileName and showName become the notification title and description.
        if (id != 0) {
            manager.remove(id);
            id = 0;
        }
        //设置在通知栏显示的标题
        request.setTitle(resourceFileName);
        //设置通知栏提示的内容
        request.setDescription(showName);
        //将下载请求加入下载队列，返回一个下载ID
        id = manager.enqueue(request);
    }

    /**
     * 获取到下载路径
     *
     * @param context
     * @param uri
     * @return
     */
    public String getFilePathFromUri(Context context, Uri uri) {
        // Resolves a content URI through the MediaStore DATA column of its first row, or a file
        // URI through its path. Any other scheme returns null.
        String data = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] filePathColumn = {MediaStore.MediaColumns.DATA};
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            data = cursor.getString(columnIndex);
            cursor.close();
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            data = new File(uri.getPath()).getAbsolutePath();
        }
        return data;
    }

    //广播接收者，接收下载状态
    class RequestCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Completion broadcasts from other downloads carry other ids and are ignored.
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downId == id) {
                    // Unregisters through the broadcast's context and clears the field, so later
                    // completions no longer reach this instance.
                    context.unregisterReceiver(completeReceiver);
                    completeReceiver = null;
                    // Filtering by STATUS_SUCCESSFUL means a failed download leaves the cursor
                    // empty and path empty, so neither wallpaper nor toast follows.
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                    Cursor c = manager.query(query);
                    String path = "";
                    if (c.moveToFirst()) {
                        path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    }
                    c.close();


                    if (wall) {

                        // With storage mounted, setWallpaper uses the constructor's pathStr and
                        // ignores this URI. Otherwise the URI is first converted to a file path.
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            if (!TextUtils.isEmpty(path)){
                                setWallpaper(path);
                            }

                        } else if (!TextUtils.isEmpty(path)) {
                            File file = new File(getFilePathFromUri(context, Uri.parse(path)));
                            setWallpaper(file.getAbsolutePath());
                        }

                    } else if (!TextUtils.isEmpty(path)) {
                        Toast.makeText(mcontext, "图片已保存", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }
}
