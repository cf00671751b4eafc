package cn.net.dorvevan.name;

import static cn.net.dorvevan.name.Support.fromPage;
import static cn.net.dorvevan.name.Support.loadFails;
import static cn.net.dorvevan.name.Support.next;
import static cn.net.dorvevan.name.Support.shown;
import static cn.net.dorvevan.name.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    @Test
    public void pageWithLoadingTitleLinksAndBridge() throws Exception {
        Main2Activity a = Robolectric.setupActivity(Main2Activity.class);
        WebView view = a.findViewById(R.id.webview);
        ShadowWebView w = shadowOf(view);
        assertEquals("https://www.app.example/appIndex.php?android=1.9", w.getLastLoadedUrl());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof Loading && loading.isShowing());
        w.getWebChromeClient().onProgressChanged(view, 100);
        assertFalse(loading.isShowing());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode());
        w.getWebChromeClient().onReceivedTitle(view, "年度500强");
        assertEquals("年度500强", text(a, R.id.mainTitle1));
        w.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086");
        assertEquals("tel:10086", next(a).getDataString());
        w.getWebViewClient().shouldOverrideUrlLoading(view, "https://www.app.example/b.php");
        w.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/");
        assertEquals("https://www.app.example/b.php", w.getLastLoadedUrl());
        assertEquals("https://other.example/", next(a).getDataString());
        w.getDownloadListener().onDownloadStart("https://www.app.example/a.apk", "", "", "", 1);
        assertEquals("https://www.app.example/a.apk", next(a).getDataString());

        Main2Activity.MyJSInterface js = (Main2Activity.MyJSInterface) w.getJavascriptInterface("webviewJS");
        fromPage(() -> js.setTitle("我的"));
        assertEquals("我的", text(a, R.id.mainTitle1));
        fromPage(js::hideTitle);
        assertEquals(View.GONE, shown(a, R.id.titleLayout1));
        fromPage(js::showTitle);
        assertEquals(View.VISIBLE, shown(a, R.id.titleLayout1));
        fromPage(js::clearWeb);
        assertEquals("缓存清理成功", ShadowToast.getTextOfLatestToast());
        assertTrue(w.wasClearHistoryCalled());
        js.openUrl("https://www.app.example/a.php");
        assertEquals(SecondaryActivity.class.getName(), next(a).getComponent().getClassName());
        js.openBrowser("https://b.example/");
        assertEquals(Intent.ACTION_VIEW, next(a).getAction());
        shadowOf(a.getApplication()).checkActivities(true); // no app opens a blob download
        w.getDownloadListener().onDownloadStart("blob:https://www.app.example/1", "", "", "", 1);
    }

    @Test
    public void errorViewRetriesAndBackKey() {
        Main2Activity a = Robolectric.setupActivity(Main2Activity.class);
        WebView view = a.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        a.onBackPressed();
        assertTrue(next(a).hasCategory(Intent.CATEGORY_HOME));
        loadFails(view, false);
        assertEquals(View.GONE, shown(a, R.id.errorTV));
        chrome.onReceivedTitle(view, "网页无法打开");
        assertEquals(View.VISIBLE, shown(a, R.id.errorTV));
        assertEquals(View.GONE, shown(a, R.id.webview));
        a.findViewById(R.id.errorTV).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertEquals(View.GONE, shown(a, R.id.errorTV));
        chrome.onProgressChanged(view, 100);
        assertEquals(View.VISIBLE, shown(a, R.id.webview));
        chrome.onReceivedTitle(view, "error");
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
