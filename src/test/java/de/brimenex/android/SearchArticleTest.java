package de.brimenex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import com.obnomex.p4p.App;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A hit of the drawer's search, in a bought issue, opens in the article view, whose web view
 * shows the article's title and text.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchArticleTest {

    @Test
    public void searchHitOpensWithItsTitleAndText() throws Exception {
        MainActivity main = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        LocalDate day = LocalDate.of(2024, 5, 2);
        HtmlIssueTest.buy(App.get().getState().getPdfPlaces().findDocumentById(ContentServer.documentId(1101, day, false)), day);

        main.findViewById(R.id.bottom_nav_burger_menu).performClick();
        ((EditText) main.findViewById(R.id.menu_search_edit)).setText("Radweg");
        main.findViewById(R.id.menu_search_button).performClick();
        assertTrue("hits", AppHost.runUntil(() -> {
            ListView hits = main.findViewById(R.id.searchResultList);
            return hits != null && hits.getChildCount() > 0
                    && hits.getChildAt(0).findViewById(R.id.searchResultBuyButton).getVisibility() != View.VISIBLE;
        }, 10000));
        ListView hits = main.findViewById(R.id.searchResultList);
        hits.performItemClick(hits.getChildAt(0), 0, 0);

        PdfAVActivity article = Robolectric.buildActivity(PdfAVActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        assertTrue("article shown", AppHost.runUntil(() -> {
            WebView web = webView(article.getWindow().getDecorView());
            String html = web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null
                    : shadowOf(web).getLastLoadDataWithBaseURL().data;
            return html != null && html.contains("<h1>Neuer Radweg an der Bahnstraße</h1>") && html.contains("Die Arbeiten sollen im Sommer beginnen");
        }, 10000));
    }

    private static WebView webView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
