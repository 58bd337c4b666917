/*
 * Runs the app's start-up path under Robolectric, with native graphics and a paused main looper,
 * so that only an explicit clock advance lets the splash's delayed start fire. Whatever activity
 * the splash starts is rebuilt from that same intent, so the guide or the main screen comes up
 * with its extras. Its decor view is then drawn into an ARGB bitmap and written out as PNG.
 */
package com.youdao.calculator;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.youdao.calculator.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's part, not a test: starts SplashActivity as a fresh install, lets the splash
 * delay pass, prints the screen it reaches and saves it as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Launch {
    @Test
    public void launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // In paused looper mode, delayed messages run only when the clock moves, and 2 s is more
        // than the 1500 ms that AppFrameTest waits for the splash.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // If the splash started nothing within that time, next is null and the build below fails.
        android.content.Intent next = shadowOf(splash).getNextStartedActivity();
        // The class is loaded by the name in the intent's component, so this works for either
        // screen the splash picks.
        android.app.Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next)
                .setup().get();
        View root = screen.getWindow().getDecorView();
        // The width and height come from the layout pass done by setup(); a zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Splash finished: " + splash.isFinishing() + "; reached " + screen.getLocalClassName()
                + " (" + next.getExtras() + "); screen saved to " + png.getAbsolutePath());
    }
}
