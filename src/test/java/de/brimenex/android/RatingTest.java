/*
 * Copies the sample content and rewrites its company.json so that every rating threshold is zero
 * and a feedback address is present. It then launches the app and waits for the dialog fragment
 * tagged "startDialog". It recreates the activity while that dialog shows, answers it negatively
 * and confirms the follow-up dialog. It checks the mail intent that results, then pauses and
 * resumes the activity and checks that the shown-dialog count stays the same.
 */
package de.brimenex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.fragment.app.DialogFragment;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Once the app has run past the platform's rating thresholds the rating question comes;
 * "Nein" leads to the feedback mail to the platform's address, and no rating dialog comes after.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Gives null unless the tagged fragment exists and its dialog is currently showing, so
     * runUntil can poll it as a condition.
     */
    private static AlertDialog shown(MainActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
    }

    @Test
    public void neinToTheRatingQuestionLeadsToTheFeedbackMailOnce() throws Exception {
        // thresholds of zero minutes, and the platform's feedback address
        Path company = AppHost.copySampleContent(tmp.getRoot()).resolve("company.json");
        // Each "RHPRatingP<digit>": "<number>" pair gets the value "0", for example "RHPRatingP2":
        // "14" becomes "RHPRatingP2": "0". The feedback address is inserted as a key just before
        // "countries".
        Files.writeString(company, Files.readString(company)
                .replaceAll("\"RHPRatingP(\\d)\": \"\\d+\"", "\"RHPRatingP$1\": \"0\"")
                .replace("\"countries\"", "\"feedbackEmail\": {\"de\": \"leserbriefe@anzeiger.example\"}, \"countries\""));
        ActivityController<MainActivity> controller = AppHost.launch();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));

        assertTrue("rating question", AppHost.runUntil(() -> shown(controller.get(), "startDialog") != null, 15000));
        // the phone is turned while the question shows: the answer still reaches the rating
        controller.recreate();
        // After recreate the controller holds the new activity; the reference from before would
        // point to the destroyed one.
        MainActivity activity = controller.get();
        assertTrue(AppHost.runUntil(() -> shown(activity, "startDialog") != null, 2000));
        assertEquals("Gefällt Ihnen die App?", shadowOf(shown(activity, "startDialog")).getMessage().toString());
        shown(activity, "startDialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.runUntil(() -> shown(activity, "cancelDialog") != null, 2000));
        shown(activity, "cancelDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Peeking leaves the intent in place for the getNextStartedActivity call that follows.
        assertTrue("mail", AppHost.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 2000));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"leserbriefe@anzeiger.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The count of dialogs shown so far is the baseline for the check after resuming.
        int dialogs = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        // The condition never holds, so this just runs the app for 7 s to let any delayed dialog
        // appear; the result is ignored.
        AppHost.runUntil(() -> false, 7000);
        assertEquals("no dialog after that", dialogs, ShadowDialog.getShownDialogs().size());
    }
}
