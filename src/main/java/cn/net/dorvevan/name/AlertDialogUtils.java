package cn.net.dorvevan.name;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * 确认对话框：内容中的链接可点击，按钮点击交给 OnDialogButtonClickListener
 */
public class AlertDialogUtils {

    private static AlertDialogUtils instance;
    private OnDialogButtonClickListener mOnDialogButtonClickListener;

    public static AlertDialogUtils getInstance() {
        if (instance == null) {
            instance = new AlertDialogUtils();
        }
        return instance;
    }

    //buttons 为 2 时显示同意与不同意两个按钮，否则只有同意
    public static void showConfirmDialog(Context context, int buttons, String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getInstance().mOnDialogButtonClickListener.onPositiveButtonClick((AlertDialog) dialog);
                    }
                });
        if (buttons == 2) {
            builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getInstance().mOnDialogButtonClickListener.onNegativeButtonClick((AlertDialog) dialog);
                }
            });
        }
        AlertDialog dialog = builder.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
        mOnDialogButtonClickListener = listener;
    }

    public interface OnDialogButtonClickListener {
        void onPositiveButtonClick(AlertDialog dialog);

        void onNegativeButtonClick(AlertDialog dialog);
    }
}
