// Stand-in for a phone's launcher and screen: the README's start command runs this. It launches
// MainActivity through AndroidHost, draws the screen into target/start-screen.png and prints which page
// is up.
package com.britevel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.britevel.sender.MainActivity;
import com.britevel.sender.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app and saves a screenshot of the page it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String SCREENSHOT = "target/start-screen.png";

    @Test
    public void start() throws Exception {
        MainActivity activity = AndroidHost.startApp().get();
        // Unlike a phone's, Robolectric's main looper runs posted work only when idled.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        String name = page != null ? page.getClass().getSimpleName()
                : activity.findViewById(R.id.main_room_list).isShown() ? "main page" : "no page";
        System.out.println("Page up: " + name + "; screenshot: " + SCREENSHOT);
    }
}
