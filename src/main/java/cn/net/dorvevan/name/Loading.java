package cn.net.dorvevan.name;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载中对话框
 */
public class Loading extends Dialog {

    public Loading(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
    }
}
