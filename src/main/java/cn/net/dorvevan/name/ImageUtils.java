package cn.net.dorvevan.name;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageUtils {

    //从页面快照截取分享缩略图：顶部居中的正方形
    public static Bitmap cropBitmap(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, 0, side, side);
    }

    //按宽度等比缩放
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    //下载网络图片，失败时返回 null，须在子线程调用
    public static Bitmap getURLimage(String url) {
        try {
            HttpURLConnection conn = HttpUtils.open(url);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //保存图片到相册，在子线程下载
    public static void savePicture(final Context context, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = getURLimage(url);
                boolean saved = bmp != null && MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, "IMG_" + System.currentTimeMillis(), null) != null;
                MyToast.showToast(context.getApplicationContext(), saved ? "图片保存成功" : "图片保存失败");
            }
        }).start();
    }
}
