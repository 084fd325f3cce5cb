/*
 * Starts MainActivity on a fixed 411 × 823 dp xhdpi screen, which is 822 × 1646 px at 2 px per dp.
 * It prints every visible text under the window's decor view, then draws that view into a bitmap
 * and saves it as a PNG. Native graphics mode is what makes the drawing produce real pixels.
 */
package melvilor.relaxandsleep.whitenoise;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start command (README): runs MainActivity in Robolectric, prints the texts on screen and
 * writes target/start-main.png. Not a test: surefire's default includes do not match this name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h823dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.resetSingletons();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen texts:");
        TestSupport.texts(root).forEach(System.out::println);
        // The bitmap takes the decor view's laid-out size, so the activity must be set up and the
        // looper idled first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target folder must already exist, or
        // opening the stream throws.
        File png = new File("target/start-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + png.getAbsolutePath());
    }
}
