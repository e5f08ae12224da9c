/*
 * Builds MainActivity under Robolectric with native graphics on a 400 by 800 dp xhdpi screen and
 * prints the tab count, the address bar's text and hint, the home section titles and the home
 * status. It then measures and lays out the window's decor view at display size, draws it into an
 * ARGB bitmap and saves it as a PNG.
 */
package app.chundu.yug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: sets MainActivity going under Robolectric, prints what its window shows and writes
 * target/start-screen.png. Not part of the test suite (run with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Tabs open: " + app.tabs.size() + (app.currentTab.localPage ? " (front tab: home screen)" : ""));
        System.out.println("Address bar: \"" + app.urlBar.getText() + "\" (hint: " + app.urlBar.getHint() + ")");
        StringBuilder sections = new StringBuilder();
        for (int i = 0; i < app.homeFeed.tabBar.getChildCount(); i++) {
            // The " | " separator goes only between titles, never before the first one.
            sections.append(i == 0 ? "" : " | ").append(((TextView) app.homeFeed.tabBar.getChildAt(i)).getText());
        }
        System.out.println("Home sections: " + sections);
        System.out.println("Home status: " + app.homeFeed.statusView.getText());
        View root = app.getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // Measuring with EXACTLY specs and then calling layout gives each view its real size;
        // without these steps the views would draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, otherwise FileOutputStream throws. The PNG format
        // ignores the quality value of 100 because it is lossless.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
