package cn.net.dorvevan.name;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHomeTab() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("应用首页", ((TextView) activity.findViewById(R.id.mainTitle)).getText().toString());
        WebView web0 = activity.findViewById(R.id.web0);
        assertEquals("https://www.app-portal.example/app_tool.php?mod=index&act=name", shadowOf(web0).getLastLoadedUrl());
    }
}
