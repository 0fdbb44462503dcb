/*
 * Launches MainActivity under Robolectric with KindergartenServer running and follows one activity
 * start if that screen asked for another. It renders the resulting screen into a 480x800 PNG and
 * prints its class, title and visible texts. Native graphics mode lets the bitmap hold real drawn
 * pixels.
 */
package com.melraro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.babyonline.MainActivity;
import com.melraro.stub.server.KindergartenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric plays the Android host. It starts the server
 * replacement, launches the app's launcher activity, opens the screen the launcher asks for,
 * writes a picture of that first screen to target/first-screen.png and prints what it shows.
 * Not part of the test run (see the pom); run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        KindergartenServer.start();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only a start made for a result replaces the screen; with none, the launched MainActivity
        // is the one shown.
        Intent next = shadowOf(screen).getNextStartedActivityForResult() != null
                ? shadowOf(screen).getNextStartedActivity() : null;
        if (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> asked = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(asked, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        // Measuring and laying out the decor view at exactly 480 by 800 gives it the bitmap's size
        // before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            // The quality value 100 has no effect for PNG, which is lossless; the target directory
            // must already exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + screen.getClass().getSimpleName() + " — " + screen.getTitle());
        print(root);
        System.out.println("Picture: target/first-screen.png");
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, so empty input fields still print their prompt.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
