/*
 * Launches the app the way the launcher would, checks its first screen, and renders that screen to
 * a PNG. The activity comes from the package manager's launch intent, so the test follows whatever
 * the manifest marks as launcher rather than a fixed class. Native graphics mode lets the drawing
 * produce real pixels at a fixed size.
 */
package com.valvomex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start here (README): the stand-in server runs, the manifest's launcher activity is
 * launched with App under Robolectric, and the screen it shows is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void launcherShowsGreetingWithLogInAndSignUp() throws Exception {
        // Resets the server's data first so the launched screen does not depend on earlier tests.
        StandIn.reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valvomex.app");
        // The unchecked cast is needed because Class.forName returns Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, so its views are
        // attached and isShown can be true.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(App.class, activity.getApplication().getClass());
        assertTrue(activity.findViewById(R.id.btnLogin).isShown());
        assertTrue(activity.findViewById(R.id.tvSignUp).isShown());

        View root = activity.getWindow().getDecorView();
        // 720 by 1280 pixels equals 360 by 640 dp at xhdpi (2 px per dp), as in the Config
        // qualifiers.
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must exist or FileOutputStream
        // throws.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value has no effect on lossless PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen (" + launcher.getSimpleName() + ") saved to " + png);
    }
}
