package cn.net.dorvevan.name;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: the app's "data" preferences, and waiting for work the app does off the main thread. */
public final class Support {

    public static SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The WebView reports that loading the page itself (mainFrame) or one of its parts failed: host lookup. */
    public static void loadFails(WebView view, boolean mainFrame) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(Support.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> m.getReturnType() == boolean.class ? mainFrame : Uri.EMPTY);
        shadowOf(view).getWebViewClient().onReceivedError(view, request, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        });
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Calls the bridge as a page does, on the WebView's own bridge thread (a Looper thread); then runs what it posted to the main thread. */
    public static void fromPage(Runnable call) throws InterruptedException {
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        Throwable[] thrown = {null};
        CountDownLatch done = new CountDownLatch(1);
        new Handler(bridge.getLooper()).post(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        boolean returned = done.await(10, TimeUnit.SECONDS);
        bridge.quitSafely();
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        if (!returned) {
            throw new AssertionError("timed out");
        }
        ShadowLooper.idleMainLooper();
    }

    public static void untilToast(String text) throws InterruptedException {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Puts bytes on the stand-in site (stubs/) through its upload path; answers their address. */
    public static String serve(byte[] bytes) throws Exception {
        File file = File.createTempFile("served", ".bin");
        Files.write(file.toPath(), bytes);
        return HttpUtils.uploadFile("https://www.app-host.example/app/upload.php", file.getPath());
    }
}
