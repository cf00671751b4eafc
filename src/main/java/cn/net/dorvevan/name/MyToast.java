/*
 * Shows short toasts while keeping at most one on screen, cancelling the previous toast before
 * showing the next so rapid calls do not queue up. Both methods can be called from any thread: off
 * the main looper they repost themselves to it and return. showToast uses the standard look;
 * showToast2 uses the custom toast layout, centred on screen.
 */
package cn.net.dorvevan.name;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * MyToast类
 * 用于解决toast如果连续快速提示，会被迫不停等待的效果
 */
public class MyToast {
    /**
     * Holds the last toast shown by either method so the next call can cancel it; it is only
     * touched on the main thread.
     */
    public static Toast toast;

    @SuppressLint("ShowToast")
    public static void showToast(final Context context, final String text) {
        // Calls off the main looper repost the same call to it and return, so the code below
        // always runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { //子线程中调用时转到主线程显示
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, text);
                }
            });
            return;
        }
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // setText is applied to the new toast after makeText.
        toast.setText(text);
        toast.show();
    }

    @SuppressLint("InflateParams")
    public static void showToast2(final Context context, final String msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) { //子线程中调用时转到主线程显示
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast2(context, msg);
                }
            });
            return;
        }

        if(toast!=null){
            toast.cancel();
        }
        //获取LayoutInflater对象
        LayoutInflater inflater = LayoutInflater.from(context);
        //由layout文件创建一个View对象，这个作为自定义内容布局View
        View layout = inflater.inflate(R.layout.toast, null);
        //根据ID找到对应的控件
        TextView toastTV = layout.findViewById(R.id.toast_text);
        //设置toast文字内容
        toastTV.setText(msg);
        // makeText only supplies a Toast object; setView replaces its content with the inflated
        // layout that holds the message.
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setView(layout);
        //设置toast显示位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
