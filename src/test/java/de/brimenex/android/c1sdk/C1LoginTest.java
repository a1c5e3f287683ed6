package de.brimenex.android.c1sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import de.brimenex.android.AppHost;
import de.brimenex.android.Consts;
import de.brimenex.android.MainActivity;
import de.brimenex.android.R;
import de.brimenex.android.RHPApp;
import de.brimenex.stubs.C1Server;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J12: the C1 login as C1LoginFragment joins it, against the C1 stand-in. Consts has no client
 * key or secret (keys get no working value), and the app turns the SDK's signed requests on, so
 * the SDK refuses every request: the login check must stay closed even for a session whose user
 * holds the access entitlement.
 */
@RunWith(RobolectricTestRunner.class)
public class C1LoginTest {

    @Test
    public void loginStaysClosedWithoutClientKey() throws Exception {
        MainActivity activity = AppHost.launch().get();
        RHPApp app = RHPApp.get();
        assertTrue(AppHost.runUntil(() -> app.getState() != null && app.getState().getStatusCode() == 1 && app.abo() != null && app.archive() != null, 30000));
        // first start: the onboarding opens with the login page
        assertTrue(AppHost.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_full_screen_container) instanceof C1LoginFragment, 10000));
        C1LoginFragment login = (C1LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container);

        C1Server c1 = AppHost.standIns().c1;
        String cresid = c1.createSession("leser@example.org");
        c1.grantEntitlement(c1.userIdFor("leser@example.org"), Consts.get.C1_ENTITLEMENT_ACCESS);
        // the login page's redirect, as the WebView hands it to its client
        assertTrue(login.mWebViewClient.shouldOverrideUrlLoading(login.mWebView,
                Consts.get.C1_SSO_REFRER + "?cresid=" + cresid + "&service=" + c1.serviceSessionOf(cresid)));

        // three tries, then the error path: C1's error dialog with the code of a call that got no answer
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 40000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.c1_error_code_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.c1_error_code_service_session_body, "-1"), shadowOf(dialog).getMessage().toString());
        PdfDocument issue = app.getState().getPdfPlaces().findDocumentById(ContentServer.documentId(1101, LocalDate.of(2024, 5, 3), false));
        assertFalse(app.abo().hasDocAccess(issue));
        assertFalse(MainActivity.isUserLoggedIn());
        assertNull(ExternalAbo.getFirstValidAbo());

        // why: the SDK will not sign a request without client key and secret, so none reaches C1
        AtomicReference<Exception> failure = new AtomicReference<>();
        C1.get().connector().setSessionServiceId(cresid);
        C1.get().connector().validateServiceSession(C1Server.DEFAULT_SERVICE, new WebServiceCallback<C1ConnectorSessionResponse>() {
            public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse result) {
            }

            public void onCancel() {
            }

            public void onFailure(Exception e) {
                failure.set(e);
            }
        });
        assertTrue(AppHost.runUntil(() -> failure.get() != null, 10000));
        assertTrue(failure.get().getMessage(), failure.get().getMessage().contains("client key"));
        assertTrue(c1.registeredDevices().isEmpty());
    }
}
