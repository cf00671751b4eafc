package cn.net.dorvevan.name.wxapi;

import static cn.net.dorvevan.name.Support.untilToast;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
