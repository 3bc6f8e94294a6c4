/*
 * The outer test chooses a nested Robolectric class by JVM architecture, runs it through
 * JUnitCore, prints each failure trace and fails if any nested test failed. Picture inherits
 * Screen's test unchanged and adds only native graphics mode; the test checks for that annotation
 * on its runtime class to decide whether to render an image.
 */
package io.agora.openlive;

import static org.junit.Assert.assertTrue;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import io.agora.openlive.activities.MainActivity;
import stubs.server.ExamServer;

/**
 * Runs the app as a user starts it: the stand-in servers with their data file, the login screen
 * through the real application and manifest; prints what shows and, where native graphics load
 * (x86), saves target/start.png. Run with: mvn -q test -Dtest=Start
 */
public class Start {

    @Test
    public void start() {
        String arch = System.getProperty("os.arch");
        // For example "amd64" selects Picture, while "aarch64" selects Screen.
        boolean x86 = arch.equals("amd64") || arch.equals("x86_64");
        Result result = JUnitCore.runClasses(x86 ? Picture.class : Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        assertTrue(result.wasSuccessful());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void loginScreen() throws Exception {
            ExamServer server = TestHost.startServer();
            System.out.println("Exam server stand-in at " + server.url());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Twenty rounds of looper idling, each followed by a 50 ms sleep, give the server
            // replies about one second to arrive.
            TestHost.idle(20);
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(root, "  ");
            // getClass() is the runtime class, so this is true only when running as Picture, which
            // declares the annotation.
            if (getClass().isAnnotationPresent(GraphicsMode.class)) {  // Picture: native graphics
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                // Measuring and laying out at exactly the bitmap's size makes the drawn decor view
                // fill the 1080 by 1920 image.
                root.layout(0, 0, 1080, 1920);
                Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The path is relative to the working directory, and the target directory must
                // already exist.
                try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Saved target/start.png");
            }
            server.shutdown();
        }

        private static void print(View view, String indent) {
            // An invisible or gone view is skipped together with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            if (view instanceof TextView) {
                // A Button, being a clickable TextView, prints as button; an EditText always
                // prints as field.
                String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
                System.out.println(indent + kind + " " + id + ": \"" + ((TextView) view).getText()
                        + "\"" + (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : ""));
            } else if (!(view instanceof ViewGroup) || !id.isEmpty()) {
                // Other views print only as leaves or as groups with an id; unnamed containers are
                // skipped, but their children still print two spaces deeper.
                System.out.println(indent + view.getClass().getSimpleName() + " " + id
                        + (view.isClickable() ? " (clickable)" : ""));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
                }
            }
        }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Picture extends Screen {
    }
}
