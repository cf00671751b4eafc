package cn.net.dorvevan.name;

import static cn.net.dorvevan.name.Support.data;
import static cn.net.dorvevan.name.Support.fromPage;
import static cn.net.dorvevan.name.Support.loadFails;
import static cn.net.dorvevan.name.Support.next;
import static cn.net.dorvevan.name.Support.offline;
import static cn.net.dorvevan.name.Support.shown;
import static cn.net.dorvevan.name.Support.text;
import static cn.net.dorvevan.name.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.net.dorvevan.name.wxapi.Login;
import cn.net.dorvevan.name.wxapi.WeChatApp;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://www.app-portal.example/app_tool.php?mod=index&act=name";
    private static final String MY = "https://www.app-portal.example/app_my.php";

    private static MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static ShadowWebView web(MainActivity a, int id) {
        return shadowOf((WebView) a.findViewById(id));
    }

    private static MainActivity.MyJSInterface js(MainActivity a) {
        return (MainActivity.MyJSInterface) web(a, R.id.web0).getJavascriptInterface("webviewJS");
    }

    private static String cookies() {
        return CookieManager.getInstance().getCookie("www.app-portal.example");
    }

    private static int color(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void startShowsHomeTabWithUserCookies() {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date()); // no login record: no site here
        data().edit().putString("userid", "7").putString("userkey", "k7").putString("unionid", "u7").putString("loginDate", today).commit();
        MainActivity activity = start();
        assertEquals("应用首页", text(activity, R.id.mainTitle));
        assertEquals(HOME, web(activity, R.id.web0).getLastLoadedUrl());
        assertEquals(View.VISIBLE, shown(activity, R.id.web0));
        assertEquals(0xff2bc5c3, color(activity, R.id.bootIcon0));
        assertTrue(cookies(), cookies().contains("app=name; client=android; clientVersion=1.0.0; userid=7; userkey=k7; unionid=u7"));
    }

    @Test
    public void tabsLoadOnceExceptUserCentreWhichClearsRedDot() throws Exception {
        MainActivity a = start();
        a.menu1(null);
        assertEquals("在线课堂", text(a, R.id.mainTitle));
        assertEquals(0xff2bc5c3, color(a, R.id.bootIcon1));
        assertEquals(0xff2bc5c3, color(a, R.id.bootTitle1));
        assertEquals(0xff444444, color(a, R.id.bootIcon0));
        assertEquals(0xff444444, color(a, R.id.bootTitle0));
        assertEquals(View.GONE, shown(a, R.id.web0));
        WebView web1 = a.findViewById(R.id.web1);
        assertEquals("https://www.app-portal.example/app_study.php", shadowOf(web1).getLastLoadedUrl());
        web1.loadUrl("about:blank");
        a.menu1(null);
        assertEquals("about:blank", shadowOf(web1).getLastLoadedUrl());

        fromPage(js(a)::redDot);
        assertEquals(View.VISIBLE, shown(a, R.id.redDot));
        WebView web4 = a.findViewById(R.id.web4);
        web4.loadUrl("about:blank");
        a.menu4(null);
        assertEquals(MY, shadowOf(web4).getLastLoadedUrl());
        assertEquals("用户中心", text(a, R.id.mainTitle));
        assertEquals(View.GONE, shown(a, R.id.redDot));
    }

    @Test
    public void allTabsOnlyFiveDaysAfterFirstUse() {
        start();
        MainActivity a = start();
        assertEquals(View.GONE, shown(a, R.id.bootMenu2));
        assertFalse(cookies().contains("appReady=1"));
        data().edit().putLong("FirstTime", System.currentTimeMillis() - 6 * 86400000L).commit();
        a = start();
        assertEquals(View.VISIBLE, shown(a, R.id.bootMenu1));
        assertEquals(View.VISIBLE, shown(a, R.id.bootMenu2));
        assertEquals(View.VISIBLE, shown(a, R.id.bootMenu3));
        assertTrue(cookies().contains("appReady=1"));
    }

    @Test
    public void errorTitleOrLoadErrorShowsErrorViewAndRetryReloads() {
        MainActivity a = start();
        WebView web0 = a.findViewById(R.id.web0);
        shadowOf(web0).getWebChromeClient().onReceivedTitle(web0, "404 Not Found");
        assertEquals(View.VISIBLE, shown(a, R.id.webError));
        assertEquals(View.GONE, shown(a, R.id.web0));
        a.handleError(null);
        assertEquals(View.GONE, shown(a, R.id.webError));
        assertEquals(View.VISIBLE, shown(a, R.id.web0));
        assertEquals(HOME, shadowOf(web0).getLastLoadedUrl());

        loadFails(web0, false); // a picture
        loadFails(a.findViewById(R.id.web4), true); // the hidden user centre
        assertEquals(View.VISIBLE, shown(a, R.id.web0));
        loadFails(web0, true);
        assertEquals(View.VISIBLE, shown(a, R.id.webError));
    }

    @Test
    public void linksDialerOwnPagesInsideOthersAndDownloadsOutside() {
        MainActivity a = start();
        WebView web0 = a.findViewById(R.id.web0);
        WebViewClient client = shadowOf(web0).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web0, "tel:10086"));
        assertEquals("tel:10086", next(a).getDataString());
        client.shouldOverrideUrlLoading(web0, "https://www.app-portal.example/news.php");
        assertEquals("https://www.app-portal.example/news.php", shadowOf(web0).getLastLoadedUrl());
        assertNull(next(a));
        client.shouldOverrideUrlLoading(web0, "http://www.app-portal.example/news.php");
        assertEquals("http://www.app-portal.example/news.php", next(a).getDataString());
        shadowOf(web0).getDownloadListener().onDownloadStart("https://www.app-portal.example/a.apk", "", "", "", 1);
        Intent download = next(a);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://www.app-portal.example/a.apk", download.getDataString());
        shadowOf(a.getApplication()).checkActivities(true); // no app opens a blob download
        shadowOf(web0).getDownloadListener().onDownloadStart("blob:https://www.app-portal.example/1", "", "", "", 1);
    }

    @Test
    public void bridge() throws Exception {
        MainActivity a = start();
        MainActivity.MyJSInterface js = js(a);
        fromPage(() -> js.setTitle("我的订单"));
        assertEquals("我的订单", text(a, R.id.mainTitle));
        fromPage(js::hideTitle);
        assertEquals(View.GONE, shown(a, R.id.titleLayout));
        fromPage(js::showTitle);
        assertEquals(View.VISIBLE, shown(a, R.id.titleLayout));
        fromPage(js::redDot);
        fromPage(js::cancelRedDot);
        assertEquals(View.GONE, shown(a, R.id.redDot));
        fromPage(js::clearWeb);
        assertEquals("缓存清理成功", ShadowToast.getTextOfLatestToast());
        assertTrue(web(a, R.id.web3).wasClearCacheCalled());
        js.openUrl("https://www.app-portal.example/a.php");
        Intent page = next(a);
        assertEquals(SecondaryActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.app-portal.example/a.php", page.getStringExtra("url"));
        js.openBrowser("https://b.example/");
        assertEquals("https://b.example/", next(a).getDataString());
        data().edit().putString("userid", "7").putString("userkey", "k").putString("unionid", "u").commit();
        js.exitLogin();
        assertNull(data().getString("userid", null));
        assertNull(data().getString("userkey", null));
        assertEquals(Login.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backKeyGoesHomeResumeUpdatesPagesOfflineToastCentred() {
        MainActivity a = start();
        assertEquals("javascript:resumeUpdate()", web(a, R.id.web2).getLastEvaluatedJavascript());
        a.onBackPressed();
        assertTrue(next(a).hasCategory(Intent.CATEGORY_HOME));
        assertFalse(a.isFinishing());
        offline();
        start();
        assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void dailyLoginRecordOncePerDayForSignedInUser() throws Exception {
        SiteStub site = SiteStub.start();
        try {
            start();
            data().edit().putString("userid", "7").putString("userkey", "k").commit();
            start();
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            until(() -> site.logins.size() == 1);
            start();
            Thread.sleep(300);
            assertEquals("[7 " + today + "]", site.logins.toString());
            assertEquals(today, data().getString("loginDate", null));
        } finally {
            site.stop();
        }
    }

    @Test
    @Config(shadows = WeChatApp.class)
    public void serviceAndMiniProgramGoToWeChat() {
        WeChatApp.sent.clear();
        MainActivity a = start();
        js(a).serviceWX("kf01");
        js(a).openWXmini("gh_mini", "/pages/index");
        WXOpenCustomerServiceChat.Req service = (WXOpenCustomerServiceChat.Req) WeChatApp.sent.get(0);
        assertEquals("https://work.weixin.qq.com/kfid/kf01", service.url);
        WXLaunchMiniProgram.Req mini = (WXLaunchMiniProgram.Req) WeChatApp.sent.get(1);
        assertEquals("gh_mini", mini.userName);
        assertEquals("/pages/index", mini.path);
    }

    @Test
    public void weChatAbsentToasts() {
        js(start()).serviceWX("kf01");
        assertEquals("微信尚未安装，请先安装微信", ShadowToast.getTextOfLatestToast());
    }
}
