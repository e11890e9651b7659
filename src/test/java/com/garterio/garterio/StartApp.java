package com.garterio.garterio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host behind start.sh: opens the app from its launcher activity as a user does, against the
 * content server that start.sh runs, and lets the main looper run. Each screen the app reaches is
 * followed, its title printed and a PNG of it saved under target/screens. Where a screen waits for
 * its button (the download's success button), it taps it as the user would. No checks of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();
        int screen = 0;
        while (intent != null && screen < 6) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = null;
            for (int i = 0; i < 300 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(50);
                intent = shadowOf(app).getNextStartedActivity();
                View success = activity.findViewById(R.id.successContainer);
                if (intent == null && i % 20 == 19 && success != null && success.getVisibility() == View.VISIBLE) {
                    save(activity, new File(screens, ++screen + "-" + activity.getClass().getSimpleName() + ".png"));
                    success.performClick();
                }
            }
            save(activity, new File(screens, ++screen + "-" + activity.getClass().getSimpleName() + ".png"));
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View toolbar = activity.findViewById(R.id.toolbar);
        View title = activity.findViewById(R.id.txtTitle);
        CharSequence text = toolbar instanceof Toolbar ? ((Toolbar) toolbar).getTitle()
                : title instanceof TextView ? ((TextView) title).getText() : activity.getTitle();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + text + " -> " + file);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
