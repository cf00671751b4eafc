package cn.net.dorvevan.name.wxapi;

import static cn.net.dorvevan.name.Support.data;
import static cn.net.dorvevan.name.Support.next;
import static cn.net.dorvevan.name.Support.offline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.net.dorvevan.name.Loading;
import cn.net.dorvevan.name.R;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String SERVICE = "https://www.app-host.example/app/service.php";
    private static final String PRIVACY = "https://www.app-host.example/app/privacy.php";

    private static boolean ticked(Login login) {
        return ((CheckBox) login.findViewById(R.id.checkBox)).isChecked();
    }

    @Test
    public void termsDialogLinksOpenPagesAndButtonsSetTheTick() {
        Login login = Robolectric.setupActivity(Login.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("服务条款和隐私协议提示", shadowOf(dialog).getTitle().toString());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《服务条款》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(message);
        assertEquals(SERVICE, next(login).getStringExtra("url"));
        links[1].onClick(message);
        assertEquals(PRIVACY, next(login).getStringExtra("url"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ticked(login));
        assertFalse(dialog.isShowing());

        login = Robolectric.setupActivity(Login.class);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ticked(login));
    }

    @Test
    public void mobileLoginNeedsTheTickWhichAFormerLoginGives() {
        Login login = Robolectric.setupActivity(Login.class);
        login.mobileLogin(null);
        assertEquals("请阅读并同意服务协议", ShadowToast.getTextOfLatestToast());
        assertNull(next(login));
        login.showAgree1(null);
        assertEquals(SERVICE, next(login).getStringExtra("url"));
        login.showAgree2(null);
        assertEquals(PRIVACY, next(login).getStringExtra("url"));
        data().edit().putLong("logintime", 1L).commit();
        login = Robolectric.setupActivity(Login.class);
        assertTrue(ticked(login));
        login.mobileLogin(null);
        assertEquals("https://www.app-host.example/app/mobileLogin.php", next(login).getStringExtra("url"));
    }

    @Test
    public void wxLoginNeedsTheTickAndWeChat() {
        Login login = Robolectric.setupActivity(Login.class);
        login.wxLogin(null);
        assertEquals("请阅读并同意服务协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        login.wxLogin(null);
        assertEquals("您还没有安装微信,请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = WeChatApp.class)
    public void wxLoginAsksWeChatForTheUserOnlyWhenOnline() {
        WeChatApp.sent.clear();
        Login login = Robolectric.setupActivity(Login.class);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        login.wxLogin(null);
        assertEquals("snsapi_userinfo", ((SendAuth.Req) WeChatApp.sent.get(0)).scope);
        assertTrue(ShadowDialog.getLatestDialog() instanceof Loading && ShadowDialog.getLatestDialog().isShowing());
        offline();
        login.wxLogin(null);
        assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
        assertEquals(1, WeChatApp.sent.size());
    }
}
