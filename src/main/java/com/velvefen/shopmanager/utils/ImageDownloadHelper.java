/*
 * Downloads one URL on a pool thread, writes the bytes to a timestamp-named JPEG in the public
 * Pictures folder and asks the media scanner to index it. It then shows a toast on the main thread
 * with the outcome.
 */
package com.velvefen.shopmanager.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Response;

/**
 * 下载图片保存到相册(Pictures)
 */
public class ImageDownloadHelper {
    private final Context context;
    private final String url;

    public ImageDownloadHelper(Context context, String url) {
        // The application context is kept because the download can outlive the calling screen.
        this.context = context.getApplicationContext();
        this.url = url;
    }

    public void startDownload() {
        ThreadManager.getThreadPoolProxy().execute(() -> {
            String hint;
            try (Response response = OkHttpUtils.get().url(url).build().execute()) {
                if (!response.isSuccessful()) {
                    // A non-2xx status is turned into an exception so it reaches the same failure
                    // toast.
                    throw new IOException("HTTP " + response.code());
                }
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response.body().bytes());
                }
                MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
                hint = "图片已保存到相册";
            } catch (Exception e) {
                hint = "图片保存失败";
            }
            // Copied to a final local so the lambda below can capture it.
            String text = hint;
            // Toasts need a looper thread, so the message is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
        });
    }
}
