/*
 * The single test starts the loading screen, waits for each screen it launches, clicks through
 * IntroActivity when that screen appears, then waits until the nearby list has rows before
 * capturing it; main runs the same test through JUnitCore without a build tool.
 */
package com.fenvono.europe;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: runs the launcher activity under Robolectric against the content-server
 * replacement and follows the screens it opens by itself, printing each screen's texts and
 * saving a picture of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // Exits with 0 when the test passed and 1 otherwise, so a calling script can read the
        // result.
        boolean ok = JUnitCore.runClasses(AppStart.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // server() must run before the first screen is built, because it sets the system
        // properties that hold the content and map URLs.
        System.out.println("Content server: " + AppTestSupport.server().getBaseUrl());
        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // follow blocks until LoadingActivity starts its next screen, then builds that screen from
        // the recorded intent.
        Activity screen = AppTestSupport.follow(loading);
        show(screen);
        if (screen instanceof IntroActivity) {
            View next = screen.findViewById(R.id.next);
            // Three clicks on next are expected to end the intro and launch the following screen,
            // which follow then picks up.
            for (int slide = 0; slide < 3; slide++) {
                next.performClick();
            }
            screen = AppTestSupport.follow(screen);
        }
        // An effectively final copy, because the lambda below cannot capture the reassigned
        // screen.
        Activity nearby = screen;
        // Nearby content loads in the background: wait for its rows.
        AppTestSupport.waitFor(() -> nearby.findViewById(android.R.id.list) != null
                && ((ViewGroup) nearby.findViewById(android.R.id.list)).getChildCount() > 0);
        show(nearby);
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        View decor = activity.getWindow().getDecorView();
        // Exact 480 x 800 specs give every saved picture the same size, whatever the emulated
        // display is.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Children get their bounds only during layout, and draw relies on those bounds.
        decor.layout(0, 0, 480, 800);
        System.out.println("== " + name);
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped along with their whole subtree; texts print in
        // depth-first child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
