/*
 * Launches MainActivity on a fixed 360×640 dp screen, checks the toolbar title, and saves its
 * rendered window as a PNG. Native graphics mode makes drawing produce real pixels instead of an
 * empty bitmap.
 */
package xyz.torrafen.scr.simplecallrecorder;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The start command: MainActivity in its host, its screen saved as target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreenTest {
    @Test
    public void startsAndSavesScreen() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("全部录音", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        // Runs posted work on the main looper so that layout is final before drawing.
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, which is set only after layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory, and the absolute form is
        // printed.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png);
    }
}
