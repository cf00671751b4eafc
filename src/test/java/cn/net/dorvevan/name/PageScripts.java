package cn.net.dorvevan.name;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's WebView as the device's would be: it takes the size its layout gives it (Robolectric has no
 * WebView provider to do that), and keeps every script that the app runs in its pages.
 */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    public static final List<String> run = new CopyOnWriteArrayList<>();
    @RealObject
    private WebView page;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        run.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(Frame.class, page).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface Frame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
