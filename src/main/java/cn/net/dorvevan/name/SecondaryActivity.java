/*
 * Hosts a secondary web page in a WebView. The page comes from the "url" intent extra and sits
 * under a title bar, a back button and an error view. The error view replaces the page when the
 * main frame fails or the title looks like an HTTP error. Script on the page drives native
 * features through the object registered as "webviewJS": nested pages, login data in
 * SharedPreferences "data", compass, location, voice recording and playback, image saving and
 * sharing, and payment and sharing through WeixinApi. Results go back to the page as
 * evaluateJavascript calls to page functions such as payOk, resumeUpdate, setLocation,
 * compassChange and voiceUploadOk. The hasError flag and the static resumeUpdate and payResult
 * fields tie the load, back and resume handling together.
 */
package cn.net.dorvevan.name;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.net.dorvevan.name.wxapi.Login;
import cn.net.dorvevan.name.wxapi.WeixinApi;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryActivity extends Activity {

    private WebView webview;
    private LinearLayout secondLayout;
    private RelativeLayout titleLayout;
    private TextView winTitle,errorTV;
    private ImageView backButton;
    /**
     * Read once from the intent; its scheme and host decide in shouldOverrideUrlLoading whether a
     * clicked link stays in this WebView.
     */
    private String baseUrl;
    /**
     * 0 or 1. occurError sets it and handleError clears it. While it is 1, onProgressChanged
     * leaves the WebView hidden and both back paths go to handleError instead of history.
     */
    private int hasError=0;
    /**
     * Set to 1 on the worker thread right after wx.pay is called. onResume reports success to the
     * page only when this and the static payResult are both 1, then clears both.
     */
    private int isPaying=0;
    private Loading loading;
    /**
     * Created on the first voicePlay and reused through reset on later calls once playStatus is
     * true; released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Short sound from a raw resource, played each time a voice clip finishes.
     */
    private MediaPlayer stopSound;
    private MediaRecorder voiceRecorder;
    /**
     * Path written by startRecord and read by uploadVoice, which deletes the file after a
     * successful upload.
     */
    private String voiceFileName;
    private LocationManager locationManager;
    private String locationProvider;
    /**
     * True once a clip has started. It picks between reusing and creating the player, and gates
     * voiceStopPlay.
     */
    private Boolean playStatus = false;
    /**
     * True only after voiceRecorder.start() succeeded, so stopRecord never calls stop on a
     * recorder that did not start.
     */
    private Boolean recordStatus = false;

    //权限处理
    private static String[] PERMISSIONS_AUDIO = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Requested with the same request code 2 as the audio set. getLocation and readyRecord return
     * right after asking, so the feature only proceeds when the page calls it again after the
     * grant.
     */
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    //地理位置
    private Location mLocation;

    //文件上传
    private final static int FILECHOOSER_RESULTCODE = 2;
    /**
     * Request code that onShowFileChooser passes to startActivityForResult and that
     * onActivityResult matches to answer uploadMessage.
     */
    public final static int REQUEST_SELECT_FILE = 100;
    /**
     * The one pending file-chooser callback. It is answered exactly once, either with the picked
     * files in onActivityResult or with null when a newer chooser request replaces it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private ValueCallback<Uri> mUploadMessage;

    //罗盘
    private SensorManager sm;
    private Sensor aSensor,mSensor;
    /**
     * 1 after openCompass registers myListener; onDestroy unregisters only in that case, because
     * sm stays null until then.
     */
    private int compassEnabled =0;
    private float degree;
    /**
     * Latest reading of each sensor. Both start as zero vectors until that sensor's first event
     * arrives, and each is replaced by the event's own array.
     */
    float[] accelerometerValues = new float[3];
    float[] magneticFieldValues = new float[3];

    //父级页面更新
    public static int resumeUpdate =0;
    //支付是否成功
    public static int payResult =0;

    /**
     * Order matters: the layout must be set before the views are looked up, and the loading dialog
     * must exist before initWebview, because loading the URL fires onProgressChanged, which shows
     * or dismisses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary);
        setLightMode();
        stopSound = MediaPlayer.create(this, R.raw.de);
        baseUrl = getIntent().getStringExtra("url");
        secondLayout = findViewById(R.id.secondLayout);
        webview = findViewById(R.id.secondWebview);
        winTitle = findViewById(R.id.secondTitle);
        backButton= findViewById(R.id.backButton);
        titleLayout=findViewById(R.id.secondTitleLayout);
        errorTV=findViewById(R.id.errorTV2);
        errorTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleError();
            }
        });
        // Built with the LoadingDialog style and driven only by page-load progress.
        loading = new Loading(this, R.style.LoadingDialog);
        initWebViewSettings();
        initWebview();
        // Only warns. The page load still goes ahead, and a failure then shows the error view
        // through onReceivedError.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            MyToast.showToast2(getApplicationContext(), "网络不可用，请检查网络");
        }
    }

    /**
     * JavaScript is required for the webviewJS bridge and DOM storage for the page's local
     * storage. LOAD_DEFAULT uses cached copies according to the HTTP cache headers.
     */
    private void initWebViewSettings(){
        WebSettings websetting = webview.getSettings();
        websetting.setJavaScriptEnabled(true);
        websetting.setDomStorageEnabled(true);
        websetting.setAppCacheEnabled(true);
        websetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        //音视频自动播放
        websetting.setMediaPlaybackRequiresUserGesture(false);
        websetting.setBlockNetworkImage(false);
        // Fixes text at 100 percent, so the system font-size setting does not rescale the page
        // layout.
        websetting.setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from API 21, hence the version check.
            websetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    private void initWebview(){
        // Returning false leaves long presses to the WebView's default handling.
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return false;
            }
        });
        //下载监听器
        class MWebViewDownLoadListener implements DownloadListener {
            /**
             * Downloads are not fetched here; the URL is handed to whatever app handles
             * ACTION_VIEW. If none exists, the exception is printed and the download is dropped.
             */
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                //启动系统下载文件
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        webview.setDownloadListener(new MWebViewDownLoadListener());
        webview.setWebChromeClient(new WebChromeClient() {
            private View mCustomView;
            private CustomViewCallback mCustomViewCallback;

            // The title doubles as an error signal. "404" and "500 Internal Server Error" match
            // the pattern, but "4040" or "404x" do not, because a space must follow the code.
            // Titles containing "www", such as a bare URL shown before the real title, are not
            // copied into the title bar.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title.matches("(400|404|500)( .*)?") || title.contains("网页无法打开") || title.startsWith("error")) {
                    occurError();
                } else if (!title.contains("www")) {
                    winTitle.setText(title);
                }
            }

            // Shows the page's fullscreen element, such as a video, in place of the WebView and
            // title bar.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // Only one fullscreen view is kept; a second request is told at once that it was
                // hidden.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                } else {
                    mCustomView = view;
                    secondLayout.addView(mCustomView);
                    mCustomViewCallback = callback;
                    webview.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                    // Forces landscape and hides the navigation bar. onConfigurationChanged then
                    // adds the fullscreen window flag.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    secondLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }

            // Restores the normal layout after fullscreen playback.
            @Override
            public void onHideCustomView() {
                // The WebView and title bar are restored before the null check, so a hide call
                // without a held view still brings the page back.
                webview.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                if (mCustomView == null) {
                    return;
                }
                mCustomView.setVisibility(View.GONE);
                secondLayout.removeView(mCustomView);
                mCustomViewCallback.onCustomViewHidden();
                mCustomView = null;
                // Returns to forced portrait rather than any orientation in use before fullscreen.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                super.onHideCustomView();
                secondLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            // Above 50 percent the page counts as loaded. Example: 30 keeps the loading dialog
            // showing, and 80 dismisses it and reveals the WebView, but only if no error was
            // flagged, so the error view is not covered.
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress > 50) {
                    if (hasError==0) {
                        webview.setVisibility(View.VISIBLE);
                    }
                    loading.dismiss();
                } else {
                    loading.show();
                }
            }

            //Android > 5.0版本 处理上传文件
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // Answers any earlier pending request with null so that file input is not left
                // waiting, then keeps the new callback for onActivityResult.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                // The intent is built from the page's input element, including its accepted types.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // Cleared so that no later result is delivered to a request that already
                    // failed; returning false tells the WebView the chooser did not open.
                    uploadMessage = null;
                    MyToast.showToast(getApplicationContext(), "Cannot Open File Chooser");
                    return false;
                }
                return true;
            }
        });
        // Starts loading the entry page given in the intent.
        webview.loadUrl(baseUrl);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 only main-frame errors count, so a failed image or script leaves
                    // the page visible. WebViewClient error codes are negative and ERROR_UNKNOWN
                    // is -1, so "below -1" excludes unknown errors. On older versions every error
                    // shows the error view.
                    if (request.isForMainFrame() && error.getErrorCode() < -1) { //仅页面本身出错，图片等资源出错不算
                        occurError();
                    }
                } else {
                    occurError();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // There are three routes. tel: links go to the dialer. Links with the same scheme
                // and host as baseUrl, compared case-insensitively, load in this WebView.
                // Everything else goes to the system, so a link that differs only by http versus
                // https leaves the app.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (Uri.parse(baseUrl).getScheme().equalsIgnoreCase(Uri.parse(url).getScheme()) && Uri.parse(baseUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                    //本站页面在当前页打开
                    view.loadUrl(url);
                    return true;
                } else {
                    //其他站点的链接交给系统处理
                    try {
                        // If no app handles the link it is only logged. Returning true means the
                        // WebView itself never loads it either way.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
        });

        // The page calls the MyJSInterface methods as webviewJS.method(). They run off the main
        // thread, which is why the ones that touch views post to it.
        webview.addJavascriptInterface(new MyJSInterface(), "webviewJS");
    }

    /**
     * Follows the orientation set by the custom-view handlers, so landscape fullscreen video hides
     * the status bar and portrait brings it back.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                //横屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                //竖屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
        }
    }

    //文件上传回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Delivers the chooser result to whichever callback matches the request code, then clears
        // that callback so each page request is answered once.
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case FILECHOOSER_RESULTCODE:
                Uri uri=null;
                if (null == mUploadMessage) return;
                if (intent != null && resultCode == Activity.RESULT_OK){
                    //此处是点击文件或者按后退键走的回调
                    uri = intent.getData();
                }
                mUploadMessage.onReceiveValue(uri);
                mUploadMessage = null;
                break;
            // parseResult turns the result code and data intent into the Uri array the page's file
            // input expects.
            case REQUEST_SELECT_FILE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(uploadMessage == null) return;
                    //此处是点击文件或者按后退键走的回调
                    uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    uploadMessage = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks the error state and swaps the WebView for errorTV; its click, the back key and the
     * back button all lead to handleError.
     */
    private void occurError() {
        hasError=1;
        winTitle.setText("返回");
        webview.setVisibility(View.GONE);
        errorTV.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the error state by going back in history, or closes the activity if there is no
     * history. The WebView stays hidden until onProgressChanged next passes 50 with hasError at 0.
     */
    public void handleError(){
        hasError=0;
        errorTV.setVisibility(View.GONE);
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            finish();
        }
    }

    /**
     * On API 23 and above the status bar gets a light grey background with dark icons; older
     * versions keep the theme's default bar.
     */
    private void setLightMode(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.parseColor("#f3f3f3"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    //拦截物理返回键
    @Override
    public void onBackPressed(){
        // The error check comes first, so back from a failed page clears the error view before any
        // history step.
        if(hasError==1){
            handleError();
        }
        else if (webview.canGoBack()) {
            webview.goBack();
        }
        else {
            finish();
        }
    }

    /**
     * Same routing as onBackPressed. The button is hidden for 100 ms and then shown again, so a
     * second tap within that window cannot reach it.
     */
    public void goBack(View view){
        backButton.setVisibility(View.GONE);
        backButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                backButton.setVisibility(View.VISIBLE);
            }
        }, 100);
        if(hasError==1){
            handleError();
        }
        else if (webview.canGoBack()) {
            webview.goBack();
        }
        else {
            finish();
        }
    }

    /**
     * Each release is guarded because the compass, the player, the location manager and the
     * recorder exist only after the page has used those features.
     */
    @Override
    protected void onDestroy() {
        webview.destroy();
        super.onDestroy();
        if(compassEnabled==1){
            sm.unregisterListener(myListener);
        }
        if(mediaPlayer!=null){
            mediaPlayer.release();
        }
        if(locationManager!=null){
            locationManager.removeUpdates(locationListener);
        }
        if(voiceRecorder!=null){
            voiceRecorder.release();
        }
    }

    /**
     * webview.onResume pairs with webview.onPause in onPause. Both static flags are consumed here,
     * because this is where the activity comes back after the payment screen or a child page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        webview.onResume();

        //微信支付回调
        if(isPaying==1 && payResult==1){
            // Both flags are cleared before payOk() is queued, so one payment is reported only
            // once.
            isPaying=0;
            payResult=0;
            // onResume already runs on the main thread, so runOnUiThread runs the script call
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript("javascript:payOk()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            });
        }

        //父级页面更新
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:resumeUpdate("+resumeUpdate+")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
        // Reset after every resume, so each stored value reaches the page only once and later
        // resumes send 0.
        resumeUpdate=0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        webview.onPause();
    }

    //微信支付
    private void WXPay(final String trade_no){
        // Runs on a worker thread because it makes a blocking HTTP request. A null response does
        // nothing. A JSON body missing any of the five string fields gives the parameter-error
        // toast, and any other exception gives the request-failed toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // trade_no is appended to the query string exactly as the page passed it.
                    String result = HttpUtils.getRequest("https://www.app.example/app/getTrade.php?app=bazi&trade_no="+trade_no);
                    if(result!=null) {
                        try{
                            JSONObject jsonObject = new JSONObject(result);
                            String prepayId = jsonObject.getString("prepayId");
                            String partnerId = jsonObject.getString("partnerId");
                            String nonceStr = jsonObject.getString("nonceStr");
                            String timeStamp = jsonObject.getString("timeStamp");
                            String sign = jsonObject.getString("sign");
                            WeixinApi wx= new WeixinApi(getApplicationContext());
                            // isPaying is set only after wx.pay returns without throwing, so a
                            // failed request never leads onResume to report payOk.
                            wx.pay(prepayId,partnerId,nonceStr,timeStamp,sign);
                            //调用微信支付回调
                            isPaying=1;
                        }
                        catch (JSONException e){
                            MyToast.showToast(getApplicationContext(),"参数错误");
                        }
                    }
                }
                catch (Exception e){
                    MyToast.showToast(getApplicationContext(),"支付请求失败");
                }

            }
        }).start();
    }

    //微信客服
    private void WXService(String kfid){
        // Hands the page-supplied kfid to WeixinApi.service with this activity as the context.
        WeixinApi wx= new WeixinApi(this);
        wx.service(kfid);
    }

    //微信分享
    private void WXshare(final int shareType,final int shareTo,final String miniprogramID,final String title,final String description){
        // shareType chooses the share: 1 is a mini program, 2 a web page, 3 a picture; any other
        // value does nothing. shareTo is passed through to WeixinApi unchanged.
        WeixinApi wx= new WeixinApi(this);
        //从WebView当前页面获得快照，作为分享的缩略图
        webview.destroyDrawingCache();
        // The old drawing cache is destroyed first so the snapshot shows the page as it is now,
        // not an earlier frame; the bitmap is used as the thumbnail or the picture.
        webview.setDrawingCacheEnabled(true);
        webview.buildDrawingCache();
        Bitmap bitmap=webview.getDrawingCache();
        String webUrl = webview.getUrl().replaceAll("app_","").replaceAll("http://","https://");
        if(shareType==1) {
            wx.shareMiniProgram(title, description, webUrl, bitmap, miniprogramID);
        }
        if(shareType==2) {
            wx.shareWeb(shareTo, title, description, webUrl, bitmap);
        }
        if(shareType==3) {
            wx.sharePicture(bitmap, shareTo);
        }
    }

    //图片保存
    private void pictureSave(final String url){
        // Delegates saving entirely to ImageUtils.savePicture with this activity as the context.
        ImageUtils.savePicture(this, url);
    }

    //图片分享
    private void pictureShare(final String url,final int shareTo){
        // The image is fetched on a worker thread. If the download yields no bitmap, a toast is
        // shown and nothing is shared.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = ImageUtils.getURLimage(url);
                if(bmp==null){
                    MyToast.showToast(getApplicationContext(),"图片分享失败");
                    return;
                }
                WeixinApi wx= new WeixinApi(getApplicationContext());
                wx.sharePicture(bmp, shareTo);
            }
        }).start();
    }


    //语音录制
    private void readyRecord() {
        // On API 23 and above without RECORD_AUDIO, it asks for the storage and audio permissions
        // and returns without telling the page. Otherwise the page's voiceRecordready() is called
        // so it can offer the start control.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(this, PERMISSIONS_AUDIO, 2);
                return;
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:voiceRecordready()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }
    /**
     * Records to a timestamped .amr file in the app's own music directory. MediaRecorder needs
     * this exact order: source, output format, output file, encoder, prepare, start. Changing it
     * would make the later setters throw.
     */
    private void startRecord() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //开始录音
                voiceFileName = getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/" + System.currentTimeMillis() + ".amr";
                voiceRecorder = new MediaRecorder();
                try {
                    voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); //音频输入源
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // 300000 ms caps a recording at five minutes.
                voiceRecorder.setMaxDuration(300000); //设置最大录音时长
                voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);   //设置音频输出格式
                voiceRecorder.setOutputFile(voiceFileName); //设置音频输出流
                voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);   //设置音频编码方式
                // If prepare fails, the recorder is released and nulled, and recordStatus stays
                // false.
                try {
                    voiceRecorder.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    voiceRecorder.release();
                    voiceRecorder = null;
                    return;
                }
                voiceRecorder.start();
                // Set only after start succeeded, which stopRecord relies on.
                recordStatus=true;
            }
        }).start();
    }
    /**
     * Does nothing unless a recording is running. Otherwise it stops, resets and releases the
     * recorder and leaves the file at voiceFileName for uploadVoice.
     */
    private void stopRecord() {
        if(recordStatus) {
            //停止录音
            voiceRecorder.stop();
            //重置音频录音机以再次使用
            voiceRecorder.reset();
            //释放对象
            voiceRecorder.release();
            //释放为空
            voiceRecorder = null;
            recordStatus=false;
        }
    }
    private void uploadVoice(final String url) {
        // Fails fast with a toast when there is no network, before any thread is started.
        if(!NetworkUtil.isNetworkAvailable(this)){
            MyToast.showToast(getApplicationContext(), "网络上传失败");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uploads the last recorded file. Any exception is only logged, and the local
                    // file is kept.
                    final String result = HttpUtils.uploadFile(url,voiceFileName);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // JSONObject.quote makes the server reply a valid JS string literal,
                            // escaping quotes and newlines. Example: a reply of ok"1 is passed as
                            // "ok\"1".
                            webview.evaluateJavascript("javascript:voiceUploadOk("+JSONObject.quote(result)+")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });
                        }
                    });
                    // The recording is deleted only after a successful upload, so the file is
                    // single-use.
                    File file = new File(voiceFileName);
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //语音播放
    private void voicePlay(final String url) {
        // Probes the URL with a GET, using two-second connect and read timeouts, before touching
        // the player. A non-200 reply shows a toast, and any exception returns silently.
        if(!NetworkUtil.isNetworkAvailable(this)){
            MyToast.showToast(getApplicationContext(), "网络加载失败");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL myurl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
                    conn.setConnectTimeout(2000);//设置超时间为2秒
                    conn.setReadTimeout(2000);
                    conn.setRequestMethod("GET");//设置请求方式为"GET"
                    //判断请求Url是否成功
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        MyToast.showToast(getApplicationContext(), "语音加载失败");
                        return;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    return;
                }


                //语音播放
                if(playStatus){
                    // A player that has already played is reset and reused; the first call creates
                    // one.
                    mediaPlayer.reset();
                }
                else {
                    mediaPlayer = new MediaPlayer();
                }
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//设置播放类型
                mediaPlayer.setVolume(1, 1);//设置音量
                //播放完成监听器
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // On completion the player is reset, the stop sound plays and the page's
                    // voicePlayStop() is called.
                    @Override
                    public void onCompletion(MediaPlayer mMediaPlayer) {
                        mMediaPlayer.reset();
                        stopSound.start();
                        voicePlayStop();
                    }
                });

                try {
                    mediaPlayer.setDataSource(url);
                    // prepare is synchronous and buffers the clip here on the worker thread.
                    mediaPlayer.prepare(); // might take long! (for buffering, etc)
                    // The page hears voicePlayReady() before start, once buffering has succeeded.
                    voicePlayReady();
                } catch (IOException e) {
                    // On failure the player is released and playStatus is set to false, so the
                    // next voicePlay builds a new player instead of resetting a released one.
                    mediaPlayer.release(); // 如果播放的地址不对 容易出错
                    e.printStackTrace();
                    playStatus=false;
                    return;
                }
                mediaPlayer.start();
                playStatus=true;
            }
        }).start();
    }
    /**
     * Called from the worker thread in voicePlay, so the script call is posted to the main thread.
     */
    private void voicePlayReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:voicePlayReady()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }
    /**
     * Posts voicePlayStop() to the main thread, because completion callbacks may not arrive on it.
     */
    private void voicePlayStop() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:voicePlayStop()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }
    /**
     * playStatus stays true after stop, so the next voicePlay resets and reuses the same player.
     */
    private void voiceStopPlay() {
        if (playStatus) {
            mediaPlayer.stop();
        }
    }

    //地理位置
    private void getLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int permission2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // The request happens only when neither fine nor coarse permission is granted; either
            // one is enough to continue.
            if (permission1 != PackageManager.PERMISSION_GRANTED && permission2 != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, 2);
                return;
            }
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // true limits the list to enabled providers. Network is preferred over GPS, and with
        // neither enabled a dialog offers the location settings and no fix is sent.
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }
        else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle("获取位置失败")
                    .setCancelable(false)
                    .setMessage("未开启位置信息，是否前往开启？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                }
            }).show();

            return;
        }
        // A cached fix is sent to the page at once. Otherwise updates are requested from both GPS
        // and network every 3000 ms with no minimum distance, and the first one to arrive ends
        // them through setLocation.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location == null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener);
        }
        else{
            setLocation(location);
        }
    }

    /**
     * Sends one fix to the page, then removes locationListener, so each location() call yields a
     * single result. Example: latitude 10.5 and longitude 20.25 run setLocation(10.5,20.25).
     */
    private void setLocation(Location location){
        mLocation = location;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:setLocation("+mLocation.getLatitude()+","+mLocation.getLongitude()+")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
        locationManager.removeUpdates(locationListener);
    }

    //罗盘初始化
    final SensorEventListener myListener = new SensorEventListener() {
        // Each event updates one of the two stored readings, then recomputes the heading from
        // both.
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
                magneticFieldValues = sensorEvent.values;
            }
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
                accelerometerValues = sensorEvent.values;
            }

            // New arrays for every event; R is the 3x3 rotation matrix that getOrientation turns
            // into angles.
            float[] values = new float[3];
            float[] R = new float[9];

            SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
            SensorManager.getOrientation(R, values);

            //经过SensorManager.getOrientation(R, values);得到的values值为弧度
            //转换为角度，保留1位小数
            degree= (float) Math.toDegrees(values[0]);
            // values[0] is the azimuth in radians; it is converted to degrees and rounded to one
            // decimal. Example: 1.0 rad gives 57.2957 degrees, then Math.round(572.957) is 573,
            // and 573/10f is 57.3, sent as compassChange(57.3).
            degree=Math.round(degree*10)/10f;

            webview.evaluateJavascript("javascript:compassChange("+degree+")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    // 实现LocationListener接口中的onLocationChanged方法
    LocationListener locationListener = new LocationListener() {
        // Only onLocationChanged does anything: it forwards the fix to setLocation, which also
        // stops the updates.
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    //js调用方法
    class MyJSInterface{
        /**
         * Stacks a new SecondaryActivity for the URL. This one stays underneath, so its onResume
         * later picks up any parentUpdate value the child stored.
         */
        @JavascriptInterface
        public void openUrl(String url){
            Intent intent = new Intent();
            intent.setClass(SecondaryActivity.this,SecondaryActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
        @JavascriptInterface
        public void home(){
            finish();
        }
        @JavascriptInterface
        public void setTitle(final String title){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    winTitle.setText(title);
                }
            });
        }
        @JavascriptInterface
        public void clearWeb(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview.clearCache(true);
                    webview.clearHistory();
                    webview.clearFormData();
                    MyToast.showToast(getApplicationContext(),"缓存清理成功");
                }
            });
        }
        @JavascriptInterface
        public void openBrowser(String url){
            //调用系统浏览器打开
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
        }
        /**
         * Removes only userid and userkey; unionid and logintime are left in place. commit writes
         * synchronously before the Login screen opens and this page closes.
         */
        @JavascriptInterface
        public void exitLogin() {
            SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("userid");
            editor.remove("userkey");
            editor.commit();
            //返回用户登录页
            Intent intent = new Intent();
            intent.setClass(SecondaryActivity.this, Login.class);
            startActivity(intent);
            finish();
        }
        /**
         * Stores the login data with the current time in milliseconds, opens MainActivity and
         * finishes the activity held in Login.loginActivity; this page itself stays open.
         */
        @JavascriptInterface
        public void mobileLogin(String userid,String unionid,String userkey){
            SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=sp.edit();
            editor.putString("userid", userid);
            editor.putString("unionid", unionid);
            editor.putString("userkey", userkey);
            editor.putLong("logintime",System.currentTimeMillis());
            editor.commit();
            Intent intent = new Intent();
            intent.setClass(SecondaryActivity.this, MainActivity.class);
            startActivity(intent);
            Login.loginActivity.finish();
        }
        /**
         * Registers myListener for both the accelerometer and the magnetic sensor at the normal
         * rate; compassEnabled lets onDestroy undo this.
         */
        @JavascriptInterface
        public void openCompass() {
            sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensor= sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sm.registerListener(myListener,aSensor,SensorManager.SENSOR_DELAY_NORMAL);
            sm.registerListener(myListener,mSensor,SensorManager.SENSOR_DELAY_NORMAL);
            compassEnabled = 1;
        }
        @JavascriptInterface
        public void location() {
            getLocation();
        }
        @JavascriptInterface
        public void playVoice(String url) {
            voicePlay(url);
        }
        @JavascriptInterface
        public void stopVoice() {
            voiceStopPlay();
        }
        @JavascriptInterface
        public void voiceRecordReady() {
            readyRecord();
        }
        @JavascriptInterface
        public void voiceRecordStart() {
            startRecord();
        }
        @JavascriptInterface
        public void voiceRecordStop() {
            stopRecord();
        }
        @JavascriptInterface
        public void voiceUpload(String url) {
            uploadVoice(url);
        }
        //微信分享
        @JavascriptInterface
        public void shareWX(final int shareType,final int shareTo,final String miniprogramID,final String title,final String description){
            // WXshare reads the WebView's drawing cache, which must happen on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WXshare(shareType,shareTo,miniprogramID,title,description);
                }
            });
        }
        //微信支付
        @JavascriptInterface
        public void payWX(final String trade_no){
            // The hop to the main thread is brief, because WXPay starts its own worker thread for
            // the network call.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WXPay(trade_no);
                }
            });
        }
        //微信客服
        @JavascriptInterface
        public void serviceWX(final String kfid){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WXService(kfid);
                }
            });
        }
        //图片保存
        @JavascriptInterface
        public void savePicture(final String url){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pictureSave(url);
                }
            });
        }
        //图片分享
        @JavascriptInterface
        public void sharePicture(final String url,final int shareTo){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pictureShare(url,shareTo);
                }
            });
        }
        //父级页面更新
        @JavascriptInterface
        public void parentUpdate(final int id){
            // Only stores the value in the static resumeUpdate; the page sees it when some
            // SecondaryActivity next resumes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resumeUpdate=id;
                }
            });
        }
    }
}
