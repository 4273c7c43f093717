/*
 * Runs one screen in Robolectric so a person can look at it, not to check anything. ServiceHost
 * hosts the screen's services before the activity is built. After setup, pending service work is
 * delivered and the main looper is idled, so the printed views and the drawing show the screen
 * once its start has settled. The printout walks the view tree down from the window's decor view,
 * and the same view is drawn into an ARGB bitmap, which relies on the native graphics mode set on
 * the class.
 */
package com.fenmetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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
 * The start: opens the screen named by -Dscreen with its launcher intent, as the device's launcher
 * does, lets the main looper run, prints what the screen shows and saves a PNG of its window under
 * target/. It is not a test; only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Without -Dscreen, the first screen is opened.
        String screen = System.getProperty("screen", "Audio589553");
        ServiceHost host = new ServiceHost();
        // Called before the activity is built, as launch in ScreenTest also does.
        host.hostScreenServices();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.fenmetec." + screen);
        // The class comes from the intent's component, so the screen name is given only once.
        // Class.forName throws if no such class exists.
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // Robolectric's setup drives the activity through create, start, postCreate, resume and
        // visible.
        Activity activity = Robolectric.buildActivity(screenClass, launcher).setup().get();
        // First, work from the hosted services is delivered. Then the main looper runs whatever
        // that delivery posted.
        host.deliver();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen " + screen + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");

        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view's layout. createBitmap throws if either dimension is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it resolves under the working directory, e.g.
        // target/Audio589553.png.
        String png = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as " + png);
    }

    /** Prints each shown view that has an id or text, indented by depth. */
    private static void print(View view, String indent) {
        // A hidden or gone view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        try {
            // Ids made at runtime have no resource entry, so looking up their name throws.
            id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (Resources.NotFoundException e) {
            // A generated id has no name.
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // A view with neither an id nor text prints nothing, but its children are still visited.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id
                    + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
