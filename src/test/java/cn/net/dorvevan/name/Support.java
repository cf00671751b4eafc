package cn.net.dorvevan.name;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: the app's "data" preferences, and waiting for work the app does off the main thread. */
public final class Support {

    public static SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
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
