package com.mivorio.dev27966.app202621;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * README's start command (not a test): starts the screen named by -Dscreen through its launcher
 * intent, with the media server stand-in up, lets its playlist load, prints the texts it shows and
 * saves a picture of it as target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Falls back to Audio19638 when no -Dscreen property is given.
        String screen = System.getProperty("screen", "Audio19638");
        try (MediaServerStandIn server = Screens.mediaServer()) {
            Activity activity = new AppHost().launch(screen).get();
            View root = activity.getWindow().getDecorView();
            // Measuring and laying out at the bitmap's exact size must come before draw, or the
            // views would keep zero size and nothing would be drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("== " + screen + ": " + activity.getTitle());
            printTexts(root);
            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The target directory must already exist, or FileOutputStream throws.
            File file = new File("target", screen + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + file.getAbsolutePath());
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view ends the walk for its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        // Children are visited in index order, so texts print depth-first from top to bottom of
        // the tree.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
