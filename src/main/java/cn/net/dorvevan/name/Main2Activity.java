/*
 * Hosts one WebView that loads a fixed start page, shows a Loading dialog while progress is below
 * 100, and swaps to a tappable error text when the page or its title signals failure. The hasError
 * flag is shared state: occurError sets it to 1 and hides the WebView, onProgressChanged reveals
 * the WebView only while it is 0, handleError clears it and retries, and onBackPressed uses it to
 * choose between a normal back and sending the user to the home screen. shouldOverrideUrlLoading
 * sends links to the dialer, the same WebView or other apps. Page script calls into MyJSInterface,
 * and the WebChromeClient swaps in a landscape custom view for fullscreen video.
 */
package cn.net.dorvevan.name;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Main2Activity extends Activity {

    private WebView webview;
    private TextView winTitle; // 自定义标题栏
    private TextView errorTV;
    private LinearLayout mainLayout;
    private String appTitle = "\u70ed\u535c"; // 应用名称
    private String baseUrl = "https://www.app.example/appIndex.php?android=1.9";
    private Loading loading;

    /**
     * Only 0 and 1 are ever written: 1 means occurError has run since the last retry through
     * handleError.
     */
    private int hasError = 0; // 页面打开是否有错误
    private RelativeLayout titleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        setLightMode(); // 设置状态栏字体颜色
        this.mainLayout = findViewById(R.id.mainLayout1);
        this.webview = findViewById(R.id.webview);
        this.winTitle = findViewById(R.id.mainTitle1);
        this.titleLayout = findViewById(R.id.titleLayout1);
        this.errorTV = findViewById(R.id.errorTV);

        this.errorTV.setOnClickListener(new View.OnClickListener() { // 设置网络错误提示点击事件
            @Override
            public void onClick(View view) {
                handleError(); // 网络错误点击重试
            }
        });

        // The dialog is shown before any load starts; onProgressChanged shows it again on every
        // progress value below 100 and dismisses it at 100.
        this.loading = new Loading(this, R.style.LoadingDialog);
        loading.show();

        // Settings are applied before initWebview starts the first load, so JavaScript and DOM
        // storage are already on for that page.
        initWebViewSettings();
        initWebview();
    }

    private void initWebViewSettings() {
        WebSettings websetting = webview.getSettings();
        websetting.setJavaScriptEnabled(true); // 支持js
        websetting.setDomStorageEnabled(true); // 启用本地存储
        websetting.setAppCacheEnabled(true); // 开启缓存
        websetting.setCacheMode(WebSettings.LOAD_DEFAULT); // 默认缓存机制
        websetting.setMediaPlaybackRequiresUserGesture(false); // 允许网页中的音视频无需用户操作即可播放
        websetting.setBlockNetworkImage(false); // 是否阻止加载网络图片
        websetting.setTextZoom(100); // 设置文字缩放倍数,所有文字大小,基于该比例缩放.默认为100
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            websetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // HTTPS页面可加载HTTP图片等资源，不加载HTTP脚本
        }
    }

    private void initWebview() {
        // 禁止长按事件，为了防止长按选中文本
        webview.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's own handling, such as
                // text selection, does not run.
                return true;
            }
        });

        // 注册文件下载监听
        class MWebViewDownLoadListener implements DownloadListener {
            // 跳转到浏览器下载
             public void onDownloadStart(String url, String userAgent, String contentDisposition,String mimetype, long contentLength) {
                // The download goes to whichever app handles ACTION_VIEW for the URL; if there is
                // none, the exception is only printed and nothing is downloaded.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        webview.setDownloadListener(new MWebViewDownLoadListener());

        webview.setWebChromeClient(new WebChromeClient() {

            // 记录是否为全屏状态
            private View mCustomView;
            private WebChromeClient.CustomViewCallback mCustomViewCallback;

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The regex needs the whole title to be 400, 404 or 500, optionally followed by a
                // space and more text: "404 Not Found" matches, while "4040" and "404Error" do
                // not. The other two tests catch a title that contains the given text or starts
                // with "error". On a match the error view replaces the page; otherwise the page
                // title goes into the custom title bar.
                if(title.matches("(400|404|500)( .*)?") || title.contains("\u7f51\u9875\u65e0\u6cd5\u6253\u5f00") || title.startsWith("error")) {
                    occurError();
                }
                else{
                    winTitle.setText(title);
                }

            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // Only one custom view is allowed at a time; a second request is refused at once
                // through its own callback, and the current view stays in place.
                if (this.mCustomView != null) { // 已经全屏，隐藏
                    callback.onCustomViewHidden();
                    return;
                }
                this.mCustomView = view; // 全屏

                // Entering fullscreen adds the video view to mainLayout, hides the WebView and
                // title bar, forces landscape and hides the navigation bar; onHideCustomView
                // undoes each of these steps.
                mainLayout.addView(this.mCustomView); // 添加全屏视频View
                this.mCustomViewCallback = callback;
                webview.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置横屏
                mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);//隐藏导航栏
            }

            @Override
            public void onHideCustomView() {
                // The WebView and title bar are restored before the null check, so they come back
                // even when no custom view is recorded.
                webview.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                if (this.mCustomView == null) {
                    return;
                }
                //隐藏视频View
                this.mCustomView.setVisibility(View.GONE);
                mainLayout.removeView(this.mCustomView); //移除视频View
                // The stored callback is told that the view is gone, then mCustomView is cleared
                // so a later onShowCustomView is accepted again.
                this.mCustomViewCallback.onCustomViewHidden(); //通知html, video已关闭。
                this.mCustomView = null;
                //设置竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                super.onHideCustomView();
                //取消全屏
                mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            }

            public void onProgressChanged(WebView view, int progress) {
                if(progress == 100) {
                    // After an error the WebView stays hidden at 100 percent, so the error text
                    // remains on screen and only the loading dialog is dismissed.
                    if(hasError == 0) { // 无错误时
                        webview.setVisibility(View.VISIBLE);
                    }
                    loading.dismiss();
                } else {
                    loading.show();
                }
            }
        });

        webview.loadUrl(baseUrl);
        webview.setWebViewClient(new WebViewClient() {

            // 捕获错误
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // 6.0
                    // Only main-frame failures with codes below -1 count, so a failed image or
                    // script does not replace the page. ERROR_UNKNOWN (-1) is also excluded. On
                    // older versions every reported error counts.
                    if(request.isForMainFrame() && error.getErrorCode() < -1){ // 仅页面本身出错，图片等资源出错不算
                        occurError();
                    }
                } else { // <6.0
                    occurError();
                }
            }

            // 外部链接跳转处理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A tel: link is sent as ACTION_VIEW, which opens the system dialer with the
                // number.
                if(url.startsWith("tel:")) { // 如果是拨打电话，通过系统拨号器拨号
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if(MainActivity.isAppUrl(url, Uri.parse(baseUrl).getHost())) { // 本站页面仍在原生Webview里展示
                    view.loadUrl(url);
                } else { // 其余链接交给系统处理
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true for every URL means the WebView never navigates on its own;
                // same-site pages load only through the explicit view.loadUrl above.
                return true;
            }
        });

        // Page script reaches the @JavascriptInterface methods of MyJSInterface through the global
        // object webviewJS.
        webview.addJavascriptInterface(new MyJSInterface(), "webviewJS"); // 网页中通过webviewJS调用本地方法

    }

    /**
     * The WebView calls these methods on a background thread, so every method that touches views
     * posts its work through runOnUiThread. Methods that only start activities call startActivity
     * directly.
     */
    class MyJSInterface {

        // 在SecondaryActivity中打开指定的Url
        @JavascriptInterface
        public void openUrl(String url) {
            Intent intent = new Intent();
            intent.setClass(Main2Activity.this, SecondaryActivity.class);
            // The target URL is passed under the extra key "url".
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public void clearWeb() {
            runOnUiThread(new Runnable() { // 实现在UI线程更新界面
                @Override
                public void run() {
                    // Passing true also removes cached files on disk, not only those in memory.
                    webview.clearCache(true); // 清除之前产生的缓存
                    webview.clearHistory(); // 清除历史记录
                    webview.clearFormData(); // 清除自动完成填充的表单数据
                    MyToast.showToast(getApplicationContext(), "\u7f13\u5b58\u6e05\u7406\u6210\u529f");

                }
            });

        }

        @JavascriptInterface
        public void setTitle(final String newTitle) {
            runOnUiThread(new Runnable() { // 实现在UI线程更新界面
                @Override
                public void run() {
                    winTitle.setText(newTitle);
                }
            });

        }

        @JavascriptInterface
        public void hideTitle() {
            runOnUiThread(new Runnable() { // 实现在UI线程更新界面
                @Override
                public void run() {
                    titleLayout.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void showTitle() {
            runOnUiThread(new Runnable() { // 实现在UI线程更新界面
                @Override
                public void run() {
                    titleLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        // 用系统浏览器打开指定的Url
        @JavascriptInterface
        public void openBrowser(String url) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape, as entered for fullscreen video, swaps FORCE_NOT_FULLSCREEN for FULLSCREEN to
        // hide the status bar; portrait swaps them back. Any other orientation value leaves the
        // flags as they are.
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE: // 横屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
        }
    }

    private void occurError() {
        // The title is reset to appTitle because the failing page's title, such as "404 Not
        // Found", would otherwise stay in the bar.
        hasError = 1;
        winTitle.setText(appTitle);
        webview.setVisibility(View.GONE);
        errorTV.setVisibility(View.VISIBLE);
    }

    public void handleError() {
        // hasError is cleared before the retry so the next progress of 100 can show the WebView
        // again. The retry goes back in history when possible and otherwise reloads the current
        // page.
        hasError = 0;
        errorTV.setVisibility(View.GONE);
        if(webview.canGoBack()) {
            webview.goBack();
        }
        else {
            webview.reload();
        }
    }

    // 设置状态栏模式
    private void setLightMode() {
        // 适配6.0以上
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above the status bar is drawn light gray with dark icons; on older
            // versions the window is left unchanged.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.parseColor("#f3f3f3"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never steps through the WebView history. With the error showing it finishes the
        // activity as usual; otherwise a home intent leaves the activity alive in the background.
        if(hasError == 1) {// 有错误时正常返回
            super.onBackPressed();
        }
        else{
            showDesktop(); // 回到桌面，应用保留在后台
        }
    }

    private void showDesktop() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity's views are still in
        // place.
        webview.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are passed on to the WebView, so page work such as animations stops
        // while the activity is not in front.
        this.webview.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.webview.onPause();
    }
}
