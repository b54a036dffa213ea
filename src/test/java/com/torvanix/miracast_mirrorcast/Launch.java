/*
 * A screenshot walk-through rather than an assertion test. start turns an intent's component class
 * into an activity brought through setup, and snap draws that activity's window into a PNG; the
 * test method chains them for the splash and then for whatever the splash starts.
 */
package com.torvanix.miracast_mirrorcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone's launcher and system would, under Robolectric: the launcher activity
 * from the manifest, the main loop until it asks for the next activity, then that activity. Each
 * screen is written to target/screens/ as a PNG. Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent; with no launcher activity this is null and the next line
        // throws NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(intent);
        snap(splash, "splash");
        // Polls the splash's queue of started activities, running main-looper tasks every 50 ms,
        // until the splash asks for its successor; there is no limit, so a splash that never moves
        // on hangs the test.
        while ((intent = shadowOf(splash).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets real time pass, for work that waits on a clock or another thread
            // rather than the main looper.
            Thread.sleep(50);
        }
        Activity home = start(intent);
        // Let the header's Palette colours arrive before the picture is taken.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        snap(home, "home");
    }

    private static Activity start(Intent intent) throws Exception {
        // Loads the class the intent names; asSubclass throws ClassCastException if it is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views are laid out before snap.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void snap(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The relative path resolves against the test's working directory; mkdirs creates the
        // folders if they are missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
