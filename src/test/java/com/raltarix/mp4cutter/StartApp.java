/*
 * Walks the app's start-up chain under Robolectric. From the package's launch intent, each named
 * activity is built and set up, and the main looper is drained so posted work runs. Whatever
 * activity that one started is built next, until one starts nothing, and that last one must be
 * Home. Home's decor view is drawn into a PNG, and print walks its view tree depth first.
 */
package com.raltarix.mp4cutter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would, under Robolectric: the manifest's launcher activity, then
 * each screen it opens, up to Home. Writes target/home.png and prints what Home shows. Run with
 * mvn -B test -Dtest=StartApp; a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            System.out.println("Starting " + intent.getComponent().getClassName());
            // The intent is passed to the built activity so its extras reach it; setup runs it
            // through create, start and resume, so it is visible.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Home.class, activity.getClass());

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so this relies on setup having
        // laid out Home's window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home shows (screen written to target/home.png):");
        print(root);
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so hidden text is skipped; the
     * recursion still descends into hidden groups, whose shown-looking children are then skipped
     * the same way.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
