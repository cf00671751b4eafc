package cn.net.dorvevan.name;

import static cn.net.dorvevan.name.Support.data;
import static cn.net.dorvevan.name.Support.fromPage;
import static cn.net.dorvevan.name.Support.loadFails;
import static cn.net.dorvevan.name.Support.next;
import static cn.net.dorvevan.name.Support.offline;
import static cn.net.dorvevan.name.Support.serve;
import static cn.net.dorvevan.name.Support.shown;
import static cn.net.dorvevan.name.Support.text;
import static cn.net.dorvevan.name.Support.until;
import static cn.net.dorvevan.name.Support.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.net.dorvevan.name.wxapi.Login;
import cn.net.dorvevan.name.wxapi.WXPayEntryActivity;
import cn.net.dorvevan.name.wxapi.WeChatApp;
import cn.net.dorvevan.name.wxapi.WxData;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class SecondaryActivityTest {
    static final String PAGE = "https://www.app-host.example/app_page.php";
    private SiteStub site;

    @Before
    public void setUp() throws Exception {
        // the device's decoder: every media source plays for half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        site = SiteStub.start();
        PageScripts.run.clear();
        WeChatApp.sent.clear();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    static ActivityController<SecondaryActivity> page() {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SecondaryActivity.class, new Intent(app, SecondaryActivity.class).putExtra("url", PAGE)).setup();
    }

    static SecondaryActivity open() {
        return page().get();
    }

    static ShadowWebView web(SecondaryActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.secondWebview));
    }

    static SecondaryActivity.MyJSInterface js(SecondaryActivity a) {
        return (SecondaryActivity.MyJSInterface) web(a).getJavascriptInterface("webviewJS");
    }

    @Test
    public void voiceUploadSendsRecordingAndRemovesIt() throws Exception {
        SecondaryActivity a = open();
        js(a).voiceRecordStart();
        until(() -> (Boolean) ReflectionHelpers.getField(a, "recordStatus"));
        String name = ReflectionHelpers.getField(a, "voiceFileName");
        Files.write(new File(name).toPath(), "#!AMR voice".getBytes());
        js(a).voiceRecordStop();
        js(a).voiceUpload("https://www.app-host.example/app/upload.php");
        until(() -> !new File(name).exists() && web(a).getLastEvaluatedJavascript().startsWith("javascript:voiceUploadOk(\"https:"));
        String url = new JSONArray(web(a).getLastEvaluatedJavascript().replaceAll("^javascript:voiceUploadOk\\((.*)\\)$", "[$1]")).getString(0);
        assertEquals("#!AMR voice", HttpUtils.getRequest(url));

        offline();
        js(a).voiceUpload("https://www.app-host.example/app/upload.php");
        untilToast("网络上传失败");
    }

    @Test
    public void savePictureAddsServedPictureToGallery() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = serve(png.toByteArray());
        SecondaryActivity a = open();
        js(a).savePicture(url);
        untilToast("图片保存成功");
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
        js(a).savePicture(url + "-missing");
        untilToast("图片保存失败");
    }

    @Test
    public void playVoiceReadyThenStopWithStopSound() throws Exception {
        String url = serve("#!AMR voice".getBytes());
        SecondaryActivity a = open();
        js(a).playVoice(url);
        until(() -> "javascript:voicePlayReady()".equals(web(a).getLastEvaluatedJavascript()));
        until(() -> "javascript:voicePlayStop()".equals(web(a).getLastEvaluatedJavascript()));
        assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(a, "stopSound")).isPlaying());
        js(a).playVoice(url + "-missing");
        untilToast("语音加载失败");
    }

    @Test
    public void pageTitleBackThroughHistoryAndErrorView() {
        SecondaryActivity a = open();
        WebView view = a.findViewById(R.id.secondWebview);
        ShadowWebView w = web(a);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode());
        w.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/");
        assertEquals("https://other.example/", next(a).getDataString());
        assertEquals(PAGE, w.getLastLoadedUrl());
        loadFails(view, false);
        assertEquals(View.GONE, shown(a, R.id.errorTV2));
        w.getWebChromeClient().onReceivedTitle(view, "订单详情");
        w.getWebChromeClient().onReceivedTitle(view, "www.app-host.example/app_page.php");
        assertEquals("订单详情", text(a, R.id.secondTitle));
        w.setCanGoBack(true);
        a.goBack(null);
        a.onBackPressed();
        assertEquals(2, w.getGoBackInvocations());
        w.getWebChromeClient().onReceivedTitle(view, "500 Internal Server Error");
        assertEquals("返回", text(a, R.id.secondTitle));
        assertEquals(View.GONE, shown(a, R.id.secondWebview));
        a.findViewById(R.id.errorTV2).performClick();
        assertEquals(3, w.getGoBackInvocations());
        assertEquals(View.GONE, shown(a, R.id.errorTV2));
        w.getWebChromeClient().onReceivedTitle(view, "404");
        w.setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** The device's WebView provider reads the chooser's answer; Robolectric has none. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class DeviceWebView {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = DeviceWebView.class)
    public void fileChooserResultReachesPage() {
        SecondaryActivity a = open();
        Uri[][] chosen = new Uri[1][];
        assertTrue(web(a).getWebChromeClient().onShowFileChooser(a.findViewById(R.id.secondWebview), uris -> chosen[0] = uris,
                new WebChromeClient.FileChooserParams() {
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[] {"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                }));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        assertEquals("content://media/external/images/1", chosen[0][0].toString());
    }

    @Test
    @Config(shadows = PageScripts.class)
    public void bridgeLoginTitlesAndParentUpdate() throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        ActivityController<SecondaryActivity> c = page();
        SecondaryActivity a = c.get();
        fromPage(() -> js(a).setTitle("我的"));
        assertEquals("我的", text(a, R.id.secondTitle));
        js(a).openUrl("https://www.app-host.example/b.php");
        assertEquals("https://www.app-host.example/b.php", next(a).getStringExtra("url"));
        js(a).mobileLogin("8", "u8", "k8");
        assertEquals("8 u8 k8", data().getString("userid", "") + " " + data().getString("unionid", "") + " " + data().getString("userkey", ""));
        assertTrue(data().getLong("logintime", 0) > 0);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(login.isFinishing());
        js(a).parentUpdate(3);
        c.pause().resume();
        c.pause().resume();
        assertEquals("[javascript:resumeUpdate(0), javascript:resumeUpdate(3), javascript:resumeUpdate(0)]", PageScripts.run.toString());
        js(a).exitLogin();
        assertNull(data().getString("userid", null));
        assertEquals(Login.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        SecondaryActivity b = open();
        js(b).home();
        assertTrue(b.isFinishing());
    }

    @Test
    public void fullScreenVideoAndBack() {
        SecondaryActivity a = open();
        View video = new View(a);
        boolean[] hidden = {false};
        web(a).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(a.findViewById(R.id.secondLayout), video.getParent());
        assertEquals(View.GONE, shown(a, R.id.secondTitleLayout));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        web(a).getWebChromeClient().onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, shown(a, R.id.secondWebview));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }

    @Test
    public void compassHeadingFromSensors() {
        SecondaryActivity a = open();
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetic);
        js(a).openCompass();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {20, 0, -40}).build());
        assertEquals("javascript:compassChange(-90.0)", web(a).getLastEvaluatedJavascript());
    }

    @Test
    public void locationNeedsPermissionThenAProvider() throws Exception {
        SecondaryActivity a = open();
        js(a).location();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        fromPage(js(a)::location);
        assertEquals("获取位置失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        js(a).location();
        assertEquals("javascript:setLocation(31.25,121.5)", web(a).getLastEvaluatedJavascript());
    }

    @Test
    public void voiceRecordReadyAsksForMicrophone() {
        SecondaryActivity a = open();
        js(a).voiceRecordReady();
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        js(a).voiceRecordReady();
        assertEquals("javascript:voiceRecordready()", web(a).getLastEvaluatedJavascript());
    }

    @Test
    @Config(shadows = {WeChatApp.class, PageScripts.class})
    public void payWithSiteTradeAndPayOkOnlyAfterPaidAnswer() throws Exception {
        ActivityController<SecondaryActivity> c = page();
        SecondaryActivity a = c.get();
        js(a).payWX("");
        untilToast("参数错误");
        js(a).payWX("T1001");
        until(() -> (Integer) ReflectionHelpers.getField(a, "isPaying") == 1);
        PayReq pay = (PayReq) WeChatApp.sent.get(0);
        assertEquals("Sign=WXPay", pay.packageValue);
        assertEquals(WxData.WEIXIN_APP_ID, pay.appId);
        assertTrue(pay.prepayId.startsWith("wx") && pay.partnerId.length() > 0 && pay.nonceStr.length() > 0 && pay.timeStamp.length() > 0 && pay.sign.length() == 32);

        PayResp answer = new PayResp();
        answer.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.setupActivity(WXPayEntryActivity.class).onResp(answer);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast().trim());
        c.pause().resume();
        assertFalse(PageScripts.run.contains("javascript:payOk()"));
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        WXPayEntryActivity entry = Robolectric.setupActivity(WXPayEntryActivity.class);
        entry.onResp(answer);
        assertTrue(entry.isFinishing());
        c.pause().resume();
        assertTrue(PageScripts.run.contains("javascript:payOk()"));
    }

    @Test
    @Config(shadows = {WeChatApp.class, PageScripts.class})
    public void shareMiniProgramWebPageAndPictureFromPage() throws Exception {
        SecondaryActivity a = open();
        js(a).shareWX(1, 1, "gh_mini", "标题", "描述");
        js(a).shareWX(2, 1, "", "网页", "描述");
        js(a).shareWX(3, 2, "", "", "");
        SendMessageToWX.Req mini = (SendMessageToWX.Req) WeChatApp.sent.get(0);
        WXMiniProgramObject program = (WXMiniProgramObject) mini.message.mediaObject;
        String link = Uri.encode("https://www.app-host.example/page.php");
        assertEquals("gh_mini /pages/show/index?url=" + link + " https://www.app-host.example/page.php", program.userName + " " + program.path + " " + program.webpageUrl);
        assertEquals("标题", mini.message.title);
        assertEquals(SendMessageToWX.Req.WXSceneSession, mini.scene);
        Bitmap thumb = BitmapFactory.decodeByteArray(mini.message.thumbData, 0, mini.message.thumbData.length);
        assertEquals(thumb.getWidth(), thumb.getHeight());
        SendMessageToWX.Req web = (SendMessageToWX.Req) WeChatApp.sent.get(1);
        assertEquals("https://www.app-host.example/page.php", ((WXWebpageObject) web.message.mediaObject).webpageUrl);
        assertEquals(300, BitmapFactory.decodeByteArray(web.message.thumbData, 0, web.message.thumbData.length).getWidth());
        SendMessageToWX.Req picture = (SendMessageToWX.Req) WeChatApp.sent.get(2);
        assertTrue(picture.message.mediaObject instanceof WXImageObject);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, picture.scene);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = serve(png.toByteArray());
        js(a).sharePicture(url, 1);
        until(() -> WeChatApp.sent.size() == 4);
        assertTrue(((SendMessageToWX.Req) WeChatApp.sent.get(3)).message.mediaObject instanceof WXImageObject);
        js(a).sharePicture(url + "-missing", 1);
        untilToast("图片分享失败");
    }
}
