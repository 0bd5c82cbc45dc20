package run;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import data.DataMap;
import ui.HostActivity;

/**
 * The start command's runner (build/start.sh): it does the device's part only. It launches the
 * host activity as the launcher would, taps the menu item named by -Dstart.item when given, and
 * writes what the screen shows to -Dstart.png (target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Lets the main thread run while answers come back from the server. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void start() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        settle();
        String item = System.getProperty("start.item");
        if (item != null && !item.isEmpty()) {
            for (int i = 0; i < host.viewItems.size(); i++) {
                if (item.equalsIgnoreCase(((DataMap) host.viewItems.get(i)).getString("fragmentTitle"))) {
                    host.menuList.performItemClick(null, i, i);
                }
            }
            settle();
        }
        View screen = host.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
