package cn.net.dorvevan.name;

import static cn.net.dorvevan.name.Support.offline;
import static cn.net.dorvevan.name.Support.serve;
import static cn.net.dorvevan.name.Support.until;
import static cn.net.dorvevan.name.Support.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class SecondaryActivityTest {
    static final String PAGE = "https://www.app-host.example/app/page.php";
    private SiteStub site;

    @Before
    public void setUp() throws Exception {
        // the device's decoder: every media source plays for half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        site = SiteStub.start();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    static SecondaryActivity open() {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SecondaryActivity.class, new Intent(app, SecondaryActivity.class).putExtra("url", PAGE)).setup().get();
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
        until(() -> !new File(name).exists() && web(a).getLastEvaluatedJavascript().startsWith("javascript:voiceUploadOk('https://"));
        String url = web(a).getLastEvaluatedJavascript().replaceAll("^javascript:voiceUploadOk\\('(.*)'\\)$", "$1");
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
}
