package cn.net.dorvevan.name.wxapi;

import static cn.net.dorvevan.name.Support.untilToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.net.dorvevan.name.R;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class WeixinTest {

    @Test
    public void postDataReachesSiteOrFails() throws Exception {
        Weixin weixin = Robolectric.setupActivity(Weixin.class);
        SiteStub site = SiteStub.start();
        try {
            weixin.postData(null);
            untilToast("发送成功");
            assertEquals("[示例用户]", site.posts.toString());
        } finally {
            site.stop();
        }
        weixin.postData(null);
        untilToast("发送失败");
    }

    @Test
    public void wxInstalledWithoutWeChat() {
        Robolectric.setupActivity(Weixin.class).wxInstalled(null);
        assertEquals("还没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = WeChatApp.class)
    public void requestsGoToWeChatWithLogoThumbnail() {
        WeChatApp.sent.clear();
        Weixin weixin = Robolectric.setupActivity(Weixin.class);
        weixin.wxInstalled(null);
        assertEquals("微信已经安装", ShadowToast.getTextOfLatestToast());
        weixin.wxLogin(null);
        weixin.shareText(null);
        weixin.shareMiniProgram(null);
        weixin.shareWeb(null);
        assertEquals("snsapi_userinfo", ((SendAuth.Req) WeChatApp.sent.get(0)).scope);
        assertEquals("text", ((WXTextObject) ((SendMessageToWX.Req) WeChatApp.sent.get(1)).message.mediaObject).text);
        SendMessageToWX.Req mini = (SendMessageToWX.Req) WeChatApp.sent.get(2);
        assertEquals("/pages/index/index", ((WXMiniProgramObject) mini.message.mediaObject).path);
        SendMessageToWX.Req web = (SendMessageToWX.Req) WeChatApp.sent.get(3);
        assertEquals("https://www.app-host.example/tool.php", ((WXWebpageObject) web.message.mediaObject).webpageUrl);
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        BitmapFactory.decodeResource(weixin.getResources(), R.drawable.logo).compress(Bitmap.CompressFormat.JPEG, 80, logo);
        assertArrayEquals(logo.toByteArray(), mini.message.thumbData);
        assertArrayEquals(logo.toByteArray(), web.message.thumbData);
    }
}
