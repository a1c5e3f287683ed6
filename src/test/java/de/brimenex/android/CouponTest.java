package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An activation code entered in the settings ("Aktivierungscode") opens the issue it was
 * issued for; a code the platform does not know is refused and opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    @Test
    public void validCodeOpensItsIssueAndWrongCodeIsRefused() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 30000));
        PdfDocument issue = App.get().getState().getPdfPlaces()
                .findDocumentById(ContentServer.documentId(1101, LocalDate.of(2024, 5, 3), false));
        // The stub platform now knows NEU-LESEN-24 for this issue of group 1101; any other code is
        // unknown to it.
        AppHost.standIns().content.addCoupon("NEU-LESEN-24", 1101, 1, issue.getId());

        // menu, settings, activation code
        activity.findViewById(R.id.bottom_nav_burger_menu).performClick();
        activity.findViewById(R.id.menu_btn_settings).performClick();
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.settMainCouponBtn) != null, 5000));
        activity.findViewById(R.id.settMainCouponBtn).performClick();
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.couponRedeemAboCodeEdit) != null, 5000));

        // The wrong code goes first, so the valid code also shows that the page still works after
        // a refusal.
        assertEquals("Der Aktivierungscode ist ungültig.", redeem(activity, "FALSCHER-CODE"));
        assertFalse(App.get().abo().hasDocAccess(issue));

        assertEquals("Ihr Aktivierungscode wurde eingelöst.", redeem(activity, "NEU-LESEN-24"));
        assertTrue(App.get().abo().hasDocAccess(issue));
    }

    /** Enters the code on the activation code page and returns the answer shown. */
    private static String redeem(MainActivity activity, String code) throws InterruptedException {
        // Kept so the wait below can tell a new dialog from the one already showing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) activity.findViewById(R.id.couponRedeemAboCodeEdit)).setText(code);
        activity.findViewById(R.id.couponRedeemSendButton).performClick();
        // the progress dialog while the platform answers, then the answer
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        // The answer is dismissed so the next redeem starts with no dialog in front of the page.
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The message is read from the shadow, because that is what the user was shown.
        return shadowOf(answer).getMessage().toString();
    }
}
