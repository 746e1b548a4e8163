// The start of the app as a user starts it, under Robolectric (its host here); not a test: surefire's default pattern skips it.
package com.torberio.liveemoji.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvonix.lib.ApiConfig;
import com.ixvonix.lib.CdnConfig;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.utils.Auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part only: starts the local server, points the app's settings at it, launches
 * the app's launcher activity by its launcher Intent, runs the splash it asks for and hands its
 * result back, then writes target/start/camera.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = new LocalServer();
        server.start();
        String secret = UUID.randomUUID().toString();
        server.setSignSecret(secret);
        Auth.setSecret(Auth.SIGNATURE_SECRET, secret);
        ApiConfig.setHost(server.getBaseUrl());
        CdnConfig.setCdnBaseUrl(server.getCdnBaseUrl());
        CdnConfig.setS3Endpoint(server.getBaseUrl());
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcherClass =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            final Activity main = Robolectric.buildActivity(launcherClass, launcher).setup().get();
            System.out.println("launched " + launcherClass.getName());

            // Robolectric only records startActivityForResult and starts nothing, unlike a device,
            // so the splash is built here from the recorded Intent and its result is handed to
            // main by hand.
            Intent splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            final ActivityController<? extends Activity> splash = Robolectric.buildActivity(
                    Class.forName(splashIntent.getComponent().getClassName()).asSubclass(Activity.class), splashIntent).setup();
            runLooper(() -> splash.get().isFinishing());
            System.out.println("splash finished with result " + shadowOf(splash.get()).getResultCode());
            shadowOf(main).receiveResult(splashIntent, shadowOf(splash.get()).getResultCode(),
                    shadowOf(splash.get()).getResultIntent());
            splash.pause().stop().destroy();

            final RecyclerView masks = (RecyclerView) main.findViewById(R.id.recycler_masks_cat1);
            runLooper(() -> masks.getChildCount() > 0);

            View decor = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start/camera.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot " + png.getAbsolutePath());
            System.out.println("visible texts:");
            printTexts(decor);
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper, as the device would, until done holds (30 s at most). */
    private static void runLooper(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Unlike on a device, the main looper moves only when this loop idles it, 40 ms per pass;
        // if done never holds, the loop just ends at the limit without failing.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40));
            Thread.sleep(5);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
