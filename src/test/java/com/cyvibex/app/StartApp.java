/*
 * Runs the whole start as a test: it launches the splash and the main screen against the test
 * server and waits for the title and the first search answer. It then prints the texts of the
 * drawer and of the screen, and draws the window into target/start.png. NATIVE graphics mode makes
 * the drawing produce real pixels.
 */
package com.cyvibex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvibex.core.TestEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README "Start"; not in the plain test run): the stand-in server, the splash, the main
 * screen; prints what it shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestEnvironment.start();
        // The finally stops the server and cancels pending requests even when an await times out.
        try {
            MainActivity main = SplashActivityTest.launch();
            TestEnvironment.await(() -> main.getToolbar().getTitle() != null
                    && !com.cyvibex.core.model.Server.getInstance().getLastSearchResult().isEmpty());  // the first search's answer
            System.out.println("Title: " + main.getToolbar().getTitle());
            // Only the drawer's first child is walked.
            System.out.println("Drawer: " + texts(((ViewGroup) main.findViewById(R.id.navigation_drawer)).getChildAt(0)) + " (closed)");
            System.out.println("Screen: " + texts(main.findViewById(R.id.container)));

            View root = main.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. The file path is relative to the
            // working directory, and PNG, being lossless, ignores the quality of 100.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            TestEnvironment.stop();
        }
    }

    /**
     * Collects texts depth-first in child order. A view that is not VISIBLE is dropped with its
     * whole subtree. A TextView with text counts once without looking further, and an empty
     * TextView adds nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
