/*
 * Hosts a five-tab app whose tabs are WebViews showing pages from one site, with native title and
 * bottom-menu controls wrapped around them. onCreate seeds session cookies from stored
 * preferences, records first launch and a once-per-day login ping, then configures every WebView
 * through initWeb and opens tab 0 through focusMenu. The webStatus array is shared between
 * focusMenu, occurError, handleError and onBackPressed: it decides whether a tab must be
 * (re)loaded, whether the error panel shows, and what the back key does. Pages call back into the
 * activity through the MyJSInterface bridge, which moves view work onto the main thread.
 */
package cn.net.dorvevan.name;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.net.dorvevan.name.wxapi.Login;
import cn.net.dorvevan.name.wxapi.WeixinApi;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

    private TextView winTitle;
    private RelativeLayout titleLayout;
    private LinearLayout bootMenu1,bootMenu2,bootMenu3;
    private TextView bootIcon0,bootIcon1,bootIcon2,bootIcon3,bootIcon4;
    private TextView bootTitle0,bootTitle1,bootTitle2,bootTitle3,bootTitle4;
    private TextView webError,redDot;
    private WebView web0,web1,web2,web3,web4;
    /**
     * Used three ways: as the prefix of every tab URL, as the cookie domain in onCreate, and as
     * the exact host isAppUrl compares against, so these must stay in step.
     */
    private String appDomain = "www.app-portal.example";           //当前已开启https
    private String clientVersion = "1.0.0";
    /**
     * Index i here lines up with webi, webStatus[i], webTitle[i] and bootIconi/bootTitlei; adding
     * a tab means extending all of them and every switch below.
     */
    private String[] webUrls = { "https://" + appDomain + "/app_tool.php?mod=index&act=name", "https://" + appDomain + "/app_study.php", "https://" + appDomain + "/app_zone.php", "https://" + appDomain + "/app_mall.php", "https://" + appDomain + "/app_my.php" };
    /**
     * A tab is set to 1 when its load is requested, not when it finishes, so 1 means load started
     * with no error reported since.
     */
    private int[] webStatus = { 0 , 0 , 0 , 0, 0 };				//载入状态，0：尚未打开，1：已载入，-1：出错
    private String[] webTitle = { "应用首页", "在线课堂", "书籍学习", "在线商城", "用户中心" };
    /**
     * Index of the visible tab; occurError and handleError act on it, so focusMenu must set it
     * before anything else can report an error.
     */
    private int currentID = 0;

    //加载组件
    private Loading loading;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout must be inflated before the findViewById calls below, and loading must exist
        // before focusMenu, which dismisses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setLightMode();

        winTitle =  findViewById(R.id.mainTitle);
        titleLayout =  findViewById(R.id.titleLayout);
        bootMenu1 =  findViewById(R.id.bootMenu1);
        bootMenu2 =  findViewById(R.id.bootMenu2);
        bootMenu3 =  findViewById(R.id.bootMenu3);
        webError =  findViewById(R.id.webError);

        loading = new Loading(this, R.style.LoadingDialog);

        //初始化cookie
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        final String userid = sp.getString("userid", null);
        final String userkey = sp.getString("userkey", null);
        String unionid = sp.getString("unionid", null);

        // All existing cookies are dropped first, so only the values set below reach the pages; a
        // null callback means the result is not awaited.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(appDomain, "app=name");
        cookieManager.setCookie(appDomain, "client=android");
        cookieManager.setCookie(appDomain, "clientVersion=" + clientVersion);
        cookieManager.setCookie(appDomain, "userid=" + userid);
        cookieManager.setCookie(appDomain, "userkey=" + userkey);
        cookieManager.setCookie(appDomain, "unionid=" + unionid);
        //首次使用超过5天后显示全部菜单
        final Date date = new Date();
        // A stored 0 means first launch, so the current time is saved with commit, which writes
        // synchronously before the check below.
        long firstTime = sp.getLong("FirstTime", 0);
        if(firstTime == 0) {
            firstTime = date.getTime();
            sp.edit().putLong("FirstTime", firstTime).commit();
        }
        // 432000000 ms = 5 × 86,400,000 ms, five days; before that the three extra menus keep
        // their layout visibility and appReady is not sent.
        if(date.getTime() - firstTime > 432000000) {
            bootMenu1.setVisibility(View.VISIBLE);
            bootMenu2.setVisibility(View.VISIBLE);
            bootMenu3.setVisibility(View.VISIBLE);
            cookieManager.setCookie(appDomain, "appReady=1");
        }
        // Writes the cookie store to persistent storage so the WebViews created below see the
        // values.
        cookieManager.flush();

        //记录每日登录数据
        SimpleDateFormat sdf = new SimpleDateFormat();
        // Gives an eight-digit day string, so the compare below changes only once per calendar
        // day.
        sdf.applyPattern("yyyyMMdd");
        final String today = sdf.format(date);
        final String loginDate = sp.getString("loginDate", null);

        // Only logged-in users are recorded; loginDate is saved before the request, so a failed
        // request is not retried that day.
        if(!today.equals(loginDate) && userid != null) {
            //触发记录后更新 loginDate 值
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("loginDate", today);
            editor.commit();
            // The request runs on its own thread because Android forbids network I/O on the main
            // thread; failures are only printed.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        HttpUtils.getRequest("https://" + appDomain + "/appLogin.php?userid=" + userid + "&date=" + today);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        //引入字体
        Typeface font = Typeface.createFromAsset(getAssets(), "iconfont.ttf");

        bootIcon0 = findViewById(R.id.bootIcon0);
        bootIcon1 = findViewById(R.id.bootIcon1);
        bootIcon2 = findViewById(R.id.bootIcon2);
        bootIcon3 = findViewById(R.id.bootIcon3);
        bootIcon4 = findViewById(R.id.bootIcon4);
        bootTitle0 = findViewById(R.id.bootTitle0);
        bootTitle1 = findViewById(R.id.bootTitle1);
        bootTitle2 = findViewById(R.id.bootTitle2);
        bootTitle3 = findViewById(R.id.bootTitle3);
        bootTitle4 = findViewById(R.id.bootTitle4);
        redDot = findViewById(R.id.redDot);
        // The icon TextViews render glyphs from the bundled icon font rather than plain text.
        bootIcon0.setTypeface(font);
        bootIcon1.setTypeface(font);
        bootIcon2.setTypeface(font);
        bootIcon3.setTypeface(font);
        bootIcon4.setTypeface(font);
        redDot.setTypeface(font);

        //初始化五个 Webview
        web0 = findViewById(R.id.web0);
        web1 = findViewById(R.id.web1);
        web2 = findViewById(R.id.web2);
        web3 = findViewById(R.id.web3);
        web4 = findViewById(R.id.web4);
        // Each view gets its index so its callbacks and bridge can report which tab they belong
        // to.
        initWeb(web0,0);
        initWeb(web1,1);
        initWeb(web2,2);
        initWeb(web3,3);
        initWeb(web4,4);

        //加载index页面
        focusMenu(0);
        // The check only warns; tab 0 still starts loading and failures reach occurError.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            MyToast.showToast2(getApplicationContext(), "网络不可用，请检查网络");
        }

    }

    //初始化 WebView 设置与回调
    private void initWeb(final WebView web,final int webID) {

        WebSettings websetting = web.getSettings();
        websetting.setJavaScriptEnabled(true);

        websetting.setDomStorageEnabled(true);
        websetting.setAppCacheEnabled(true);
        websetting.setCacheMode(WebSettings.LOAD_DEFAULT);

        //允许无需用户手势即播放媒体
        websetting.setMediaPlaybackRequiresUserGesture(false);

        //允许显示图片
        websetting.setBlockNetworkImage(false);

        //文字大小固定，不允许缩放
        websetting.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load http subresources where the engine judges it compatible
            // instead of blocking all of them.
            websetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //屏蔽长按
        web.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView shows no text selection
                // or context menu.
                return true;
            }
        });

        //下载交给系统处理
        class MWebViewDownLoadListener implements DownloadListener {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to whatever app handles the URL; if none exists the exception is
                // printed and the download is dropped.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        web.setDownloadListener(new MWebViewDownLoadListener());

        //侦听页面标题与加载进度
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                //标题为错误信息时显示错误页
                if (title.matches("(400|404|500)( .*)?") || title.contains("网页无法打开") || title.startsWith("error")) {
                    // Error pages are detected by title: "404" and "404 Not Found" match the
                    // pattern, "4040" does not, since the code must stand alone or be followed by
                    // a space.
                    occurError(webID);
                }
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The single loading dialog is shared by all five views, so progress reported by a
                // hidden tab also shows or hides it.
                if (newProgress > 50) {
                    loading.dismiss();
                } else {
                    loading.show();
                }
            }

        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Errors from images or scripts are ignored; the -1 bound also excludes
                    // ERROR_UNKNOWN, which is -1, so only specific failures count.
                    if (request.isForMainFrame() && error.getErrorCode() < -1) { //仅页面本身出错，图片等资源出错不算
                        occurError(webID);
                    }
                } else {
                    occurError(webID);
                }
            }

            //手机拨号处理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone links open the dialer through ACTION_VIEW instead of loading in the page.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (isAppUrl(url, appDomain)) {
                    // Site pages stay in the same view; everything else goes to an external app,
                    // and returning true below means the WebView never loads a URL on its own.
                    view.loadUrl(url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        // Every page loaded into this view can call the MyJSInterface methods as window.webviewJS.
        web.addJavascriptInterface(new MyJSInterface(webID), "webviewJS");

    }

    //仅应用站点的页面在内置 WebView 中打开
    static boolean isAppUrl(String url, String host) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost());
    }


    //JS交互处理
    class MyJSInterface {

        private int webID = 0;

        public MyJSInterface(int webId) {
            webID = webId;
        }

        //在新页面中打开链接
        @JavascriptInterface
        public void openUrl(String url) {
            // Opens the link in SecondaryActivity, passing it as the "url" extra; this view keeps
            // its own page.
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, SecondaryActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        //清理缓存
        @JavascriptInterface
        public void clearWeb() {
            // Bridge methods are called on a WebView background thread, so view changes are posted
            // to the UI thread; the call clears all five tabs, not only the caller.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    web0.clearCache(true);
                    web0.clearHistory();
                    web0.clearFormData();
                    web1.clearCache(true);
                    web1.clearHistory();
                    web1.clearFormData();
                    web2.clearCache(true);
                    web2.clearHistory();
                    web2.clearFormData();
                    web3.clearCache(true);
                    web3.clearHistory();
                    web3.clearFormData();
                    web4.clearCache(true);
                    web4.clearHistory();
                    web4.clearFormData();
                    MyToast.showToast(getApplicationContext(), "缓存清理成功");
                }
            });
        }

        //提醒图标
        @JavascriptInterface
        public void redDot() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the badge and reloads tab 4 so its content picks up the new notice.
                    redDot.setVisibility(View.VISIBLE);
                    web4.reload();
                }
            });
        }

        @JavascriptInterface
        public void cancelRedDot() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    redDot.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void setTitle(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    winTitle.setText(title);
                }
            });
        }

        @JavascriptInterface
        public void hideTitle() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleLayout.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void showTitle() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        //打开浏览器
        @JavascriptInterface
        public void openBrowser(String url) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void exitLogin() {
            // Only userid and userkey are removed; unionid and the cookies already set stay until
            // the next onCreate resets them.
            SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("userid");
            editor.remove("userkey");
            editor.commit();

            Intent intent = new Intent();
            intent.setClass(MainActivity.this, Login.class);
            startActivity(intent);
            // finish() removes this activity so back from Login does not return to the logged-out
            // tabs.
            finish();
        }

        @JavascriptInterface
        public void serviceWX(final String kfid) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WXService(kfid);
                }
            });
        }

        @JavascriptInterface
        public void openWXmini(final String miniID, final String path) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WXMiniProgram(miniID, path);
                }
            });
        }

        @JavascriptInterface
        public void savePicture(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pictureSave(url);
                }
            });
        }

        @JavascriptInterface
        public void sharePicture(final String url, final int shareTo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pictureShare(url, shareTo);
                }
            });
        }
    }

    // 页面切换
    public void menu0(View view) {
       // These take a View so they can serve as click handlers for the bottom menu items.
       focusMenu(0);
    }

    public void menu1(View view) {
        focusMenu(1);
    }

    public void menu2(View view) {
        focusMenu(2);
    }

    public void menu3(View view) {
        focusMenu(3);
    }

    public void menu4(View view) {
        focusMenu(4);
        //清除提醒图标
        redDot.setVisibility(View.GONE);
    }

    public void menu5(View view) {
    }

    //错误处理，后台页面出错时只记下状态，切换到该页面时重新载入
    private void occurError(int id) {
        // A tab that is not visible only records -1, so focusMenu reloads it when next selected.
        if (id != currentID) {
            webStatus[id] = -1;
            return;
        }

        // All views are hidden and the failed one is swapped to empty content so the error panel
        // is what the user sees.
        web0.setVisibility(View.GONE);
        web1.setVisibility(View.GONE);
        web2.setVisibility(View.GONE);
        web3.setVisibility(View.GONE);
        web4.setVisibility(View.GONE);

        switch (currentID) {
            case 0:
                web0.loadData("", "text/html", "utf-8");
                break;
            case 1:
                web1.loadData("", "text/html", "utf-8");
                break;
            case 2:
                web2.loadData("", "text/html", "utf-8");
                break;
            case 3:
                web3.loadData("", "text/html", "utf-8");
                break;
            case 4:
                web4.loadData("", "text/html", "utf-8");
                break;
        }
        webStatus[currentID] = -1;
        webError.setVisibility(View.VISIBLE);
    }

    // 菜单高亮处理
    private void focusMenu(int id) {


        //切换任何menu时，隐藏loading
        loading.dismiss();

        // currentID is updated first so an error reported during the load below lands on the new
        // tab.
        currentID = id;
        // Covers both 0 (never opened) and -1 (errored): e.g. a tab that failed in the background
        // holds -1 and is reloaded here from its base URL.
        if (webStatus[id] != 1) {
            webStatus[id] = 1;

            switch (id) {
                case 0:
                    web0.loadUrl(webUrls[id]);
                    break;
                case 1:
                    web1.loadUrl(webUrls[id]);
                    break;
                case 2:
                    web2.loadUrl(webUrls[id]);
                    break;
                case 3:
                    web3.loadUrl(webUrls[id]);
                    break;
                case 4:
                    web4.loadUrl(webUrls[id]);
                    break;
            }
            webError.setVisibility(View.GONE);
        } else {
            //重新打开时更新
            switch (id) {
                // Tab 4 is the only tab reloaded on every revisit; other loaded tabs keep their
                // current page.
                case 4:
                    web4.loadUrl(webUrls[id]);
                    break;
            }
            webError.setVisibility(View.GONE);
        }
        winTitle.setText(webTitle[id]);

        // Every view is hidden and paused, then the selected one is shown and resumed below, so
        // only the visible tab keeps running.
        web0.setVisibility(View.GONE);
        web1.setVisibility(View.GONE);
        web2.setVisibility(View.GONE);
        web3.setVisibility(View.GONE);
        web4.setVisibility(View.GONE);
        web0.onPause();
        web1.onPause();
        web2.onPause();
        web3.onPause();
        web4.onPause();

        //恢复图标颜色
        bootIcon0.setTextColor(Color.parseColor("#444444"));
        bootIcon1.setTextColor(Color.parseColor("#444444"));
        bootIcon2.setTextColor(Color.parseColor("#444444"));
        bootIcon3.setTextColor(Color.parseColor("#444444"));
        bootIcon4.setTextColor(Color.parseColor("#444444"));
        //恢复文字颜色
        bootTitle0.setTextColor(Color.parseColor("#444444"));
        bootTitle1.setTextColor(Color.parseColor("#444444"));
        bootTitle2.setTextColor(Color.parseColor("#444444"));
        bootTitle3.setTextColor(Color.parseColor("#444444"));
        bootTitle4.setTextColor(Color.parseColor("#444444"));

        switch (id) {
            case 0:
                bootIcon0.setTextColor(Color.parseColor("#2bc5c3"));
                bootTitle0.setTextColor(Color.parseColor("#2bc5c3"));
                web0.setVisibility(View.VISIBLE);
                web0.onResume();
                break;
            case 1:
                bootIcon1.setTextColor(Color.parseColor("#2bc5c3"));
                bootTitle1.setTextColor(Color.parseColor("#2bc5c3"));
                web1.setVisibility(View.VISIBLE);
                web1.onResume();
                break;
            case 2:
                bootIcon2.setTextColor(Color.parseColor("#2bc5c3"));
                bootTitle2.setTextColor(Color.parseColor("#2bc5c3"));
                web2.setVisibility(View.VISIBLE);
                web2.onResume();
                break;
            case 3:
                bootIcon3.setTextColor(Color.parseColor("#2bc5c3"));
                bootTitle3.setTextColor(Color.parseColor("#2bc5c3"));
                web3.setVisibility(View.VISIBLE);
                web3.onResume();
                break;
            case 4:
                bootIcon4.setTextColor(Color.parseColor("#2bc5c3"));
                bootTitle4.setTextColor(Color.parseColor("#2bc5c3"));
                web4.setVisibility(View.VISIBLE);
                web4.onResume();
                break;
        }
    }

    // 重新加载网页， 对错误页生效
    public void handleError(View view) {
        // Retry reloads the tab's base URL, not the page that failed, and marks it as loaded so
        // onBackPressed treats it normally.
        webStatus[currentID] =1;
        switch (currentID) {
            case 0:
                web0.loadUrl(webUrls[0]);
                web0.setVisibility(View.VISIBLE);
                break;
            case 1:
                web1.loadUrl(webUrls[1]);
                web1.setVisibility(View.VISIBLE);
                break;
            case 2:
                web2.loadUrl(webUrls[2]);
                web2.setVisibility(View.VISIBLE);
                break;
            case 3:
                web3.loadUrl(webUrls[3]);
                web3.setVisibility(View.VISIBLE);
                break;
            case 4:
                web4.loadUrl(webUrls[4]);
                web4.setVisibility(View.VISIBLE);
                break;
        }
        webError.setVisibility(View.GONE);
    }


    private void setLightMode() {
        // These window calls are guarded to API 23 and above; older devices keep the theme's bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.parseColor("#f3f3f3"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            getWindow().setNavigationBarColor(Color.parseColor("#f3f3f3"));
        }
    }

    //已加载时返回键回到桌面
    @Override
    public void onBackPressed() {
        // With the current tab loaded, back goes to the home screen and the activity stays alive;
        // with 0 or -1 the default handling finishes it.
        if(webStatus[currentID] > 0) {
            showDesktop();
        } else {
            super.onBackPressed();
        }
    }

    //调用系统入口
    private void showDesktop() {
        // A MAIN intent with the HOME category starts the launcher, which moves this task to the
        // background.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Views are destroyed before super.onDestroy so their resources are released while the
        // activity still exists.
        web0.destroy();
        web1.destroy();
        web2.destroy();
        web3.destroy();
        web4.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //恢复后更新页面图形
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each page is asked to run resumeUpdate; the result is ignored, so a page without
                // that function has no effect here.
                web0.evaluateJavascript("javascript:resumeUpdate()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        //不处理
                    }
                });
                web1.evaluateJavascript("javascript:resumeUpdate()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        //不处理
                    }
                });
                web2.evaluateJavascript("javascript:resumeUpdate()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        //不处理
                    }
                });
                web3.evaluateJavascript("javascript:resumeUpdate()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        //不处理
                    }
                });
                web4.evaluateJavascript("javascript:resumeUpdate()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        //不处理
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private void WXService(String kfid) {
        // A new WeixinApi is built for every call; nothing is kept between calls.
        WeixinApi wx = new WeixinApi(this);
        wx.service(kfid);
    }

    private void WXMiniProgram(String miniID, String path) {
        WeixinApi wx = new WeixinApi(this);
        wx.launchMini(miniID, path);
    }

    private void pictureSave(String url) {
        ImageUtils.savePicture(this, url);
    }

    private void pictureShare(final String url, final int shareTo) {

        // The image is fetched off the main thread; the failure toast works there because MyToast
        // reposts to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = ImageUtils.getURLimage(url);
                if(bmp == null) {
                    MyToast.showToast(getApplicationContext(), "图片分享失败");
                } else {
                    // The application context is passed because this thread may outlive the
                    // activity.
                    WeixinApi wx = new WeixinApi(getApplicationContext());
                    wx.sharePicture(bmp, shareTo);
                }
            }
        }).start();
    }
}
