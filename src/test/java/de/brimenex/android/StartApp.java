package de.brimenex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import com.obnomex.p4p.App;
import de.brimenex.stubs.StandIns;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command's launcher (README): does the host's part and no more. It starts the
 * stand-ins on this machine, lets Robolectric create the real RHPApp from the manifest and launch
 * MainActivity and runs the main looper while the app starts up; then it answers the first-start
 * screens as a person would and saves a screenshot of the
 * screen to target/start-screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the app is created after the stand-ins have set the settings it reads once (C1 client pair)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends the app's log to the console, where the person running the start command reads it.
        ShadowLog.stream = System.out;
        StandIns standIns = AppHost.standIns();
        try {
            ActivityController<MainActivity> controller = AppHost.launch();
            MainActivity activity = controller.get();
            // The result is not asserted: the launcher goes on to the screenshot even if the start
            // up takes longer than 20 s.
            AppHost.runUntil(() -> App.get().getState() != null && App.get().getState().getStatusCode() == 1, 20000);
            // With -Dstart.firstScreen=true the first-start screens stay unanswered, so the
            // screenshot shows the first one.
            if (!Boolean.getBoolean("start.firstScreen"))
                answerFirstStart(activity);
            // Runs the looper for start.seconds more (default 5). For example, -Dstart.seconds=10
            // runs it for 10 000 ms so late loads are drawn.
            AppHost.runUntil(() -> false, Long.getLong("start.seconds", 5) * 1000);
            View screen = controller.get().getWindow().getDecorView().getRootView();
            // The NATIVE graphics mode makes draw() render real pixels into this bitmap.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File out = new File("target/start-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless; Android ignores the quality value for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            standIns.stop();
        }
    }

    /**
     * What a person does on a first start: accepts the consent, then goes through the onboarding
     * (login skipped, the first region picked, app mode and push settings as offered) and closes
     * the welcome message shown at its end.
     */
    private static void answerFirstStart(MainActivity activity) throws InterruptedException {
        AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() != null, 10000);
        ArrayList<View> accept = new ArrayList<>();
        // The accept button is found by its visible text. It is absent when no consent is asked,
        // and then the click is skipped.
        activity.findViewById(android.R.id.content).findViewsWithText(accept, "alle akzeptieren", View.FIND_VIEWS_WITH_TEXT);
        if (!accept.isEmpty())
            accept.get(0).performClick();
        // The buttons are listed in onboarding order. The loop stops at the first screen without
        // the expected button, so a shorter onboarding simply ends early.
        int[] nextButtons = {R.id.login_btn_next, R.id.region_btn_next, R.id.appmode_btn_next, R.id.push_btn_next, R.id.tutorial_btn_next};
        for (int next : nextButtons) {
            Fragment current = activity.getCurrentFullscreenFragment();
            if (current == null || current.getView() == null || current.getView().findViewById(next) == null)
                break;
            if (current instanceof RegionsFragment) {
                ListView regions = current.requireView().findViewById(R.id.regionList);
                // A region must be picked before next. The row view is built from the adapter
                // because the list may not have laid out any children yet.
                regions.performItemClick(regions.getAdapter().getView(0, null, regions), 0, 0);
            }
            current.requireView().findViewById(next).performClick();
            // Without this wait the next step would still see the old screen, not find its button
            // and end the loop.
            AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() != current, 5000);
        }
        // the welcome message that shows at the onboarding's end is read and closed
        if (activity.getCurrentFullscreenFragment() instanceof InappWebViewDialogFragment)
            activity.getCurrentFullscreenFragment().requireView().findViewById(R.id.closeBtn).performClick();
    }
}
