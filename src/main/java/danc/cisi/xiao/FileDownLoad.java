/*
 * Downloads one URL through the system DownloadManager into the public Downloads directory, then
 * either sets the file as wallpaper or shows a saved toast. The constructor registers a completion
 * receiver and builds the request, and enqueue submits it and records its id. The receiver matches
 * completion broadcasts against that id, unregisters itself and queries the finished file's local
 * URI. When wall is true it then calls setWallpaper with the dimensions given at construction. The
 * id, pathStr and wall fields carry state between these steps.
 */
package danc.cisi.xiao;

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

public class FileDownLoad {


    /*用于设置壁纸*/
    private int desiredMinimumWidth;
    /**
     * Passed to WallpaperManager.suggestDesiredDimensions together with desiredMinimumWidth;
     * ContentFragment supplies the screen size in pixels.
     */
    private int desiredMinimumHeight;
    /**
     * Chooses what happens after a successful download: true sets the wallpaper, false only shows
     * the saved toast.
     */
    private boolean wall;


    private Context mcontext;
    private DownloadManager manager;
    private String type;
    /*用于接收下载完成的广播*/
    private RequestCompleteReceiver completeReceiver;

    /*请求加入队列时返回的id号*/
    private long id;
    /**
     * Built once in the constructor; enqueue may submit this same request again after removing the
     * earlier download.
     */
    private DownloadManager.Request request;
    /*下载路径*/
    private String pathStr;

    /**
     * The receiver is registered here, before anything is enqueued, and is unregistered only when
     * the broadcast for this instance's own id arrives.
     */
    public FileDownLoad(Context context, String url, String type, int pDesiredMinimumWidth, int pDesiredMinimumHeight, boolean pWall) {

        this.mcontext = context;
        this.wall = pWall;

        this.desiredMinimumWidth = pDesiredMinimumWidth;
        this.desiredMinimumHeight = pDesiredMinimumHeight;


        //创建接收请求广播的接收器
        completeReceiver = new RequestCompleteReceiver();
        //注册接收器，注册IntentFilter为action为DownloadManager.ACTION_DOWNLOAD_COMPLETE
        //表示这个接收器是用来接收下载完成广播的
        context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        this.type = type;
        //获取系统的下载服务，并获得DownloadManager类对象
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        request = new DownloadManager.Request(Uri.parse(url));
        //设置允许使用的网络类型，这里是移动网络和wifi都可以
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                DownloadManager.Request.NETWORK_WIFI);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        //可见
        request.setVisibleInDownloadsUi(true);

        // Destination and pathStr are set only while external storage is mounted; otherwise
        // DownloadManager picks its default location and pathStr stays null, so setWallpaper uses
        // the path it is given.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!file.exists()) {
                file.mkdirs();
            }

            Log.e("TAG", file.getAbsolutePath());

            String substring = url.substring(url.lastIndexOf("/"));
            //指定下载到外部空间公共目录
            pathStr = file.getAbsolutePath() + "/" + substring;
            Log.e("图片下载路径", pathStr);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, substring);
        }



        //根据URL里面的文件后缀名
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        //获取文件的Type
        final String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        //设置文件类型
        request.setMimeType(mimeString);


    }


    /*设置壁纸*/
    private void setWallpaper(String path) {

        try {

            // A pathStr set by the constructor takes priority, so the argument is used only when
            // storage was not mounted at construction time.
            if (TextUtils.isEmpty(pathStr)) {

                pathStr = path;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(pathStr);
            WallpaperManager mWallManager = WallpaperManager.getInstance(mcontext);

            // Dimensions come from the constructor; the decoded bitmap is then applied as-is.
            mWallManager.suggestDesiredDimensions(desiredMinimumWidth, desiredMinimumHeight);
            mWallManager.setBitmap(bitmap);

            Toast.makeText(mcontext, "壁纸设置成功", Toast.LENGTH_SHORT).show();


        } catch (IOException e) {
            e.printStackTrace();
        }


    }


    //Request需要设置一些下载选项，比如：设置文件下载路径，
    // 设置下载文件的网络类型，设置通知栏的可见性以及下载的MimeType等。
    //将Request加入DownloadManager的下载请求队列中，并得到返回的id
    public void enqueue(Context context, String title, String description) {
        // Zero means nothing has been enqueued yet; a repeat call cancels the earlier download
        // before the request is queued again with the new title and description.
        if (id != 0) {
            manager.remove(id);
            id = 0;
        }

        request.setTitle(title);
        request.setDescription(description);
        id = manager.enqueue(request);
    }


    /**
     * 广播监听下载完成的广播接收器
     */
    class RequestCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // DownloadManager sends its completion broadcast to every registered receiver, so
                // downloads belonging to other instances are ignored here.
                if (downloadedId == id) {
                    //销毁注册的广播接收器
                    context.unregisterReceiver(completeReceiver);
                    completeReceiver = null;

                    //查询下载成功的记录，返回一个cursor
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    // With the status filter, a failed download returns an empty cursor, leaving
                    // uriStr empty, so neither the wallpaper nor the toast happens.
                    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                    Cursor c = manager.query(query);

                    String uriStr = "";
                    if (c.moveToFirst()) {
                        //获取文件下载路径
                        uriStr = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    }
                    c.close();

                    // In the mounted branch setWallpaper decodes pathStr, which the constructor
                    // set when storage was mounted, so the URI string is used only if pathStr is
                    // still empty.
                    if (wall) {

                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                            if (!TextUtils.isEmpty(uriStr)) {

                                setWallpaper(uriStr);

                            }

                        } else if (!TextUtils.isEmpty(uriStr)) {

                            // With storage unmounted, the local URI is resolved to a filesystem
                            // path first, because BitmapFactory.decodeFile needs a path, not a
                            // URI.
                            File file = new File(getFilePathFromUri(context,Uri.parse(uriStr)));
                            setWallpaper(file.getAbsolutePath());

                        }


                    } else if (!TextUtils.isEmpty(uriStr)) {
                        Toast.makeText(mcontext, "图片已保存", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }


    /**
     * For content URIs the path comes from the media DATA column of the first row, for file URIs
     * from the URI's path; any other scheme returns null.
     */
    public String getFilePathFromUri(Context c,Uri uri) {
        String filePath = null;
        if ("content".equals(uri.getScheme())) {
            String[] filePathColumn = {MediaStore.Images.ImageColumns.DATA};
            ContentResolver contentResolver = c.getContentResolver();
            Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
            cursor.close();
        } else if ("file".equals(uri.getScheme())) {
            filePath = new File(uri.getPath()).getAbsolutePath();
        }
        return filePath;
    }


}
