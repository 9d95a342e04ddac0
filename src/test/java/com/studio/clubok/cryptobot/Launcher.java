package com.studio.clubok.cryptobot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: launches the app on the stand-ins as a user would, with the device's part
 * played here, runs it for a while, then prints what the screen shows and saves a screenshot
 * (target/screen.png). Not a test: run by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        String account = System.getProperty("launcher.account", "1001");
        AppDriver app = new AppDriver(account.isEmpty() ? null : account);
        app.waitFor(() -> false, Long.getLong("launcher.millis", 8000));
        System.out.println("SCREEN: " + String.join(" | ", app.texts()));
        View root = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT: target/screen.png");
        app.close();
    }
}
