/*
 * Resolves the launcher activity through the package manager rather than naming a class, then
 * builds and draws its window the way the device would.
 */
package com.miretro.minxcontrol;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): with the stand-ins running, launches the manifest's launcher
 * activity as Android would, idles it and saves a screenshot of its first screen as
 * target/start-screen.png. Not part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        setWifiAddress("127.0.0.1");
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing the launch intent gives the activity the same intent Android would deliver on a
        // home-screen launch.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        idle();

        View screen = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; if layout gave a zero width or height,
        // createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Started " + launcher.getName() + "; screenshot: " + file.getAbsolutePath());
        // Runs the remaining lifecycle so the activity releases what it registered during setup.
        controller.pause().stop().destroy();
    }
}
