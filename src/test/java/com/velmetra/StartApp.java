package com.velmetra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The README's start command: starts the backend stand-in, points the app at it (dev mode, dev
 * domain), launches the app from its launcher activity, prints what the screen shows and saves a
 * screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Rule public final AppBackend backend = new AppBackend();

    @Test
    public void start() throws Exception {
        // The activity is the one the launcher intent resolves to.
        Activity activity = AppHost.launch().get();
        // the splash shows its start button once its start-up task has run
        AppHost.await(() -> activity.findViewById(com.velmetra.fuelfeed.R.id.startButton).getVisibility() == View.VISIBLE);
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Screen texts: " + AppHost.texts(activity));

        View root = activity.getWindow().getDecorView();
        // The configuration is 411 × 891 dp at xhdpi (2.0), so the bitmap is 822 × 1782 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // view animations start at the first frame drawn and follow the window's drawing time:
        // draw once, let a second pass, draw again at the later time
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        // Two passes: after the first draw starts the animations, one more second puts them at a
        // later state.
        for (int frame = 0; frame < 2; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawingTime.setLong(info, SystemClock.uptimeMillis());
            root.draw(new Canvas(bitmap));
        }
        // The path is relative to the working directory, and target/ must already exist.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
