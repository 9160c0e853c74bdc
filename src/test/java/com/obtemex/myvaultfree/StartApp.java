/*
 * Follows the screens the launcher intent starts, one built Robolectric activity at a time, until
 * a screen starts no further screen. It then prints the visible text views of the last screen and
 * draws its window into a PNG. start() owns that loop and the output, and print() walks the view
 * tree recursively.
 */
package com.obtemex.myvaultfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import keystore.AndroidKeyStoreProvider;

/**
 * The start command (see README): starts the manifest's launcher activity under Robolectric as a
 * device would, follows the screens it opens, and shows what the screen on top holds, as text and
 * as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The keystore provider goes in before any activity of the app is built.
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity top = null;
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(screen, intent).setup().get();
            // Work the screen posted while starting runs here, so a screen start it schedules is
            // recorded as well.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(top).getNextStartedActivity();
            // Intents with no component, such as implicit ones, name no class to build and are
            // skipped. When none is left, the loop ends and top holds the last screen.
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(top).getNextStartedActivity();
            }
        }
        View root = top.getWindow().getDecorView();
        System.out.println("Screen on top: " + top.getClass().getSimpleName());
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so compress() ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped with everything under it, so only what the screen shows
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            // An empty field prints its hint in brackets instead, and "[null]" when it has none.
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children get the same indent, so the printout is a flat list in tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
