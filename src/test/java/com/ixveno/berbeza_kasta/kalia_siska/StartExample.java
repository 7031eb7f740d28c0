/*
 * Runs the app as it looks at start. It binds AudioCacheService through Host, builds the player
 * activity and lets Host deliver the started services until the track list has rows. It then
 * prints each row's title and draws the window into a bitmap written as a PNG. The bind must come
 * before the activity is built so the activity's bindService is answered.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program: the launcher activity in Robolectric, with the host's part done here (the
 * services it starts are run and its bind is connected). Prints the titles the screen lists and
 * saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.bind(AudioCacheService.class);
        final Audioplayer_1599741887_65f3dc1529 player = Robolectric.buildActivity(Audioplayer_1599741887_65f3dc1529.class).setup().get();
        final RecyclerView tracks = player.findViewById(R.id.tracks);
        // Returns as soon as any row is laid out.
        Host.await(() -> tracks.getChildCount() > 0);

        System.out.println("The screen lists:");
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
        }

        final View window = player.getWindow().getDecorView();
        // The bitmap is sized from the decor view, which setup has already laid out.
        final Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // The quality value is ignored for lossless PNG.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
