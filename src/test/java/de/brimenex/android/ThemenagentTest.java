package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a phone: topics made through the Themenagent's form, one after the other; the form
 * closes after each, opens empty again, and both are listed.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemenagentTest {

    @Test
    public void twoTopicsMadeThroughTheFormAreBothListed() throws Exception {
        MainActivity main = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        main.findViewById(R.id.menu_btn_themenagent).performClick();
        assertTrue(AppHost.runUntil(() -> main.getCurrentFragment() instanceof ThemenFragment, 5000));

        String[][] topics = {{"Markt", "Wochenmarkt"}, {"Rathaus", "Rathausplatz"}};
        for (String[] topic : topics) {
            main.findViewById(R.id.radar_button).performClick();
            assertTrue(AppHost.runUntil(() -> main.getCurrentFullscreenFragment() instanceof ThemenMonitorNewThemeDialogFragment, 5000));
            EditText name = main.findViewById(R.id.themenMonitorNewThemeDialogFragmentLoginEditText);
            EditText words = main.findViewById(R.id.themenMonitorNewThemeDialogFragmentPasswordEditText);
            assertEquals("form opens empty", "", name.getText().toString() + words.getText());
            name.setText(topic[0]);
            words.setText(topic[1]);
            main.findViewById(R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButton).performClick();
            assertTrue("form closed after " + topic[0], AppHost.runUntil(() ->
                    !(main.getCurrentFullscreenFragment() instanceof ThemenMonitorNewThemeDialogFragment), 10000));
        }
        GridView list = main.findViewById(R.id.radar_saved_theme_list);
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
        assertEquals(2, de.brimenex.android.xmlfeatures.ThemenMonitorManager.get().getThemes().size());
    }
}
