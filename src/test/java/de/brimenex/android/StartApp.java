package de.brimenex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import de.brimenex.stubs.StandIns;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command's launcher (README): does the host's part and no more. It starts the
 * stand-ins on this machine, lets Robolectric create the real RHPApp from the manifest and launch
 * MainActivity, runs the main looper while the app starts up, and saves a screenshot of the
 * screen to target/start-screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StandIns standIns = AppHost.standIns();
        try {
            ActivityController<MainActivity> controller = AppHost.launch();
            AppHost.runUntil(() -> false, Long.getLong("start.seconds", 20) * 1000);
            View screen = controller.get().getWindow().getDecorView().getRootView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File out = new File("target/start-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            standIns.stop();
        }
    }
}
