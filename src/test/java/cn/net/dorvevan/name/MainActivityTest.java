package cn.net.dorvevan.name;

import static cn.net.dorvevan.name.Support.data;
import static cn.net.dorvevan.name.Support.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHomeTab() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("应用首页", ((TextView) activity.findViewById(R.id.mainTitle)).getText().toString());
        WebView web0 = activity.findViewById(R.id.web0);
        assertEquals("https://www.app-portal.example/app_tool.php?mod=index&act=name", shadowOf(web0).getLastLoadedUrl());
    }

    @Test
    public void dailyLoginRecordOncePerDayForSignedInUser() throws Exception {
        SiteStub site = SiteStub.start();
        try {
            Robolectric.setupActivity(MainActivity.class);
            data().edit().putString("userid", "7").putString("userkey", "k").commit();
            Robolectric.setupActivity(MainActivity.class);
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            until(() -> site.logins.size() == 1);
            Robolectric.setupActivity(MainActivity.class);
            Thread.sleep(300);
            assertEquals("[7 " + today + "]", site.logins.toString());
            assertEquals(today, data().getString("loginDate", null));
        } finally {
            site.stop();
        }
    }
}
