package cn.net.dorvevan.name.wxapi;

import static cn.net.dorvevan.name.Support.data;
import static cn.net.dorvevan.name.Support.next;
import static cn.net.dorvevan.name.Support.until;
import static cn.net.dorvevan.name.Support.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.dorvevan.name.MainActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private SiteStub site;
    private Login login;
    private WXEntryActivity entry;

    @Before
    public void setUp() throws Exception {
        site = SiteStub.start();
        login = Robolectric.setupActivity(Login.class);
        entry = Robolectric.setupActivity(WXEntryActivity.class);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private void answer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        entry.onResp(resp);
    }

    @Test
    public void weChatCodeSignsUserIn() throws Exception {
        answer(BaseResp.ErrCode.ERR_OK, site.authorize("alice", "snsapi_userinfo"));
        until(() -> login.isFinishing());
        assertEquals("union-alice", data().getString("unionid", null));
        assertTrue(data().getString("userid", "").length() > 0 && data().getString("userkey", "").length() > 0);
        assertTrue(data().getLong("logintime", 0) > 0);
        assertEquals(MainActivity.class.getName(), next(entry).getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void siteRefusalShowsItsMessage() throws Exception {
        answer(BaseResp.ErrCode.ERR_OK, site.authorize("bob", "snsapi_base"));
        untilToast("微信用户信息不完整");
        assertTrue(entry.isFinishing());
    }

    @Test
    public void codeWeChatRefusesFails() throws Exception {
        answer(BaseResp.ErrCode.ERR_OK, "c0de");
        untilToast("登录失败4");
        assertTrue(entry.isFinishing());
    }

    @Test
    public void unreachableServerFailsAndCancelCloses() throws Exception {
        site.stop();
        answer(BaseResp.ErrCode.ERR_OK, "c0de");
        untilToast("登录失败3");
        entry = Robolectric.setupActivity(WXEntryActivity.class);
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertTrue(entry.isFinishing());
    }
}
