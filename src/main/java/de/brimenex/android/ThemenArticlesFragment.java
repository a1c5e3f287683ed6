/*
 * Lists the articles of one theme, whose id comes from the fragment arguments, sorted and shown
 * with issue date, paper name, page, description and buy button. Clicking an article the
 * subscription lacks opens the buy screen. Clicking a readable one opens the reader with only the
 * readable articles, and the clicked article's position is recomputed for that shorter list. While
 * resumed, the fragment registers for article, purchase and access events and redraws the rows on
 * each of them. The back button returns to the themes overview.
 */
package de.brimenex.android;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;

import de.brimenex.android.xmlfeatures.Article;
import de.brimenex.android.xmlfeatures.Theme;
import de.brimenex.android.xmlfeatures.ThemenMonitorManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ThemenArticlesFragment extends RHPFragment implements AdapterView.OnItemClickListener, EvReceiver, View.OnClickListener {
    public static final String ARTICLES_THEME_ID = "articles_bundle";
    protected TextView mThemenArticlesFragmentTitleTextView;
    ArticlesAdapter adapter;
    ListView articleList;
    /**
     * Weekday abbreviation in the default locale, then two-digit day, month and four-digit year
     * separated by dots.
     */
    SimpleDateFormat issueDateFormat = new SimpleDateFormat("EE dd.MM.yyyy");
    View backButton;
    /**
     * The theme's article list, sorted in onCreateView; it stays null when the theme id is not
     * found.
     */
    List<Article> articles;
    String themeTitle;

    public String formatIssueDate(Date date) {
        return issueDateFormat.format(date);
    }

    /**
     * True only when the article has a PdfDocument and the subscription has no access to it; an
     * article without a document counts as bought.
     */
    protected boolean isArticleNotBought(Article article) {
        final PdfDocument doc = article.getPdfDocument();

        if (doc == null) {
            return false;
        } else {
            return !App.get().abo().hasDocAccess(doc);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            getMainActivity().gotoThemenFragment();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes entries added by other fragments, so this screen shows an
        // empty options menu.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        final View contentView = inflater.inflate(R.layout.fragment_themen_articles, container, false);

        //bind views
        articleList = contentView.findViewById(R.id.themenArticlesFragmentList);
        articleList.setOnItemClickListener(this);

        backButton = contentView.findViewById(R.id.themenArticlesFragmentBackButton);
        backButton.setOnClickListener(this);
        mThemenArticlesFragmentTitleTextView = contentView.findViewById(R.id.themenArticlesFragmentTitleTextView);

        //set data
        int themeId = getArguments().getInt(ARTICLES_THEME_ID);
        Theme theme = ThemenMonitorManager.get().getThemeById(themeId);

        // For an unknown theme the view is returned without adapter or title; adapter stays null,
        // which uiEvent checks before redrawing.
        if (theme == null) {
            return contentView;
        }


        articles = theme.getArticles();
        themeTitle = theme.getTitle();
        // Sorts, in place, the list returned by getArticles, using Article's natural ordering;
        // adapter and clicks rely on this same order.
        Collections.sort(articles);
        adapter = new ArticlesAdapter(getActivity(), articles);
        articleList.setAdapter(adapter);
        mThemenArticlesFragmentTitleTextView.setText(getString(R.string.themenArticlesFragmentTitle, themeTitle));


        setHasOptionsMenu(true);
        return contentView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shadows the field and collects only the readable articles that the reader receives.
        ArrayList<Article> articles = new ArrayList<>(this.articles.size());
        Article articleClicked = this.articles.get(position);


        if (isArticleNotBought(articleClicked)) {
            getMainActivity().showBuyReadFragment(articleClicked.getPdfDocument());
        } else if (articleClicked.getContent() != null) {
            // Starts at the clicked index and is lowered once for each skipped article before it.
            // Example: A readable, B not bought, C clicked at position 2; B lowers it to 1, and
            // the filtered list [A, C] holds C at index 1.
            int rebasedPosition = position;
            int currIndex = 0;

            //get all article which are readable
            while (currIndex < this.articles.size()) {
                Article article = this.articles.get(currIndex);

                if (isArticleNotBought(article) || article.getContent() == null) {
                    // Skipped articles after the click do not shift the clicked article's index.
                    if (currIndex < position) {
                        rebasedPosition--;
                    }
                } else {
                    articles.add(article);
                }
                currIndex++;
            }


            // The clicked article passed the access check and has content, so it is in the
            // filtered list at rebasedPosition.
            GA.trackScreenView("Themenagent : \"" + TextUtils.removeHtmlTags(articles.get(rebasedPosition).getTitle()).trim() + "\"", "Themenagent");
            PdfAVActivity.showArticles(getMainActivity(), articles, rebasedPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The three events are registered each time the fragment resumes.
        EV.register("EvArticlesUpdated", this);
        EV.register("evPayLibPurchaseSuccess", this);
        EV.register("evDocAccessUpdated", this);
        // themeTitle is null when the theme was not found, so the tracked name then reads "null".
        GA.trackScreenView("Themenagent : \"" + themeTitle + "\"", "Themenagent");

    }

    @Override
    public boolean uiEvent(String event, Object data) {


        // Events arriving while the fragment is detached are ignored.
        if (!this.isAdded()) {
            return false;
        }

        // All three events only redraw the rows, since buy buttons, descriptions and progress bars
        // are derived from current access and text when getView runs.
        if (event.equals("EvArticlesUpdated") || event.equals("evPayLibPurchaseSuccess")) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (event.equals("evDocAccessUpdated") && adapter != null) {
            adapter.notifyDataSetChanged();
        }


        // Reports true only while the fragment is both resumed and visible.
        return this.isResumed() && this.isVisible();
    }

    /**
     * Backed by the same list object as the fragment's articles field, so getItem and getView can
     * read that field directly.
     */
    class ArticlesAdapter extends ArrayAdapter {

        public ArticlesAdapter(Context context, List<Article> articles) {
            super(context, R.layout.themen_articles_list_row, articles);
        }

        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A row view is inflated only when none is recycled; its holder is stored as the tag,
            // so the view lookups happen once per row view.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.themen_articles_list_row, parent, false);
                view.setTag(new ArticleRowHolder(view));
            }

            ArticleRowHolder holder = (ArticleRowHolder) view.getTag();
            Article article = articles.get(position);
            holder.setArticle(article);
            PdfDocument doc = article.getPdfDocument();

            // An article whose issue is not known here has no PdfDocument: its row shows no date
            // and no paper name, and no buy button, as isArticleNotBought counts it bought.
            holder.dateView.setText(doc == null ? "" : formatIssueDate(doc.getReleaseDateFull()));
            // Decodes the title twice, so entity-escaped markup, for example &lt;b&gt;, is first
            // unescaped and then rendered.
            holder.titleView.setText(article.getTitle() == null ? "" : Html.fromHtml(Html.fromHtml(article.getTitle()).toString()));
            holder.pdfNameView.setText(doc == null ? "" : doc.getGroup().getName());

            // A page of -1 hides the page label; INVISIBLE keeps its space, so rows keep the same
            // layout.
            if (article.getPage() == -1) {
                holder.siteView.setVisibility(View.INVISIBLE);
            } else {
                holder.siteView.setVisibility(View.VISIBLE);
                // For example, page 12 shows "Seite 12".
                holder.siteView.setText(String.format("Seite %s", article.getPage()));

            }

            holder.pdfNameView.setText(doc == null ? "" : doc.getGroup().getName());

            // Without text, the description is emptied and a progress bar shows in its place until
            // a later redraw finds the text.
            if (article.getText() == null) {

                holder.descriptionView.setText("");
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);

                // Tags are stripped and whitespace runs reduced before Html.fromHtml, which then
                // decodes the remaining entities.
                String text = TextUtils.removeHtmlTags(article.getText());
                text = TextUtils.reduceWhiteSpaceChars(text);
                holder.descriptionView.setText(Html.fromHtml(text));
            }

            // The buy button shows only for an article that has a document the subscription cannot
            // access.
            if (doc == null || RHPApp.get().abo().hasDocAccess(doc)) {
                holder.buyButton.setVisibility(View.GONE);
            } else {
                holder.buyButton.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * Caches the views of one row so getView does not look them up on each redraw.
         */
        class ArticleRowHolder {
            TextView dateView;
            TextView titleView;
            TextView buyButton;
            TextView pdfNameView;
            TextView siteView;
            TextView descriptionView;
            private ProgressBar progressBar;
            private Article article;

            public ArticleRowHolder(View view) {
                dateView = view.findViewById(R.id.themenArticleDate);
                titleView = view.findViewById(R.id.themenArticleArticleTitle);
                buyButton = view.findViewById(R.id.themenArticleBuyButton);
                pdfNameView = view.findViewById(R.id.themenArticlePdfNameText);
                siteView = view.findViewById(R.id.themenArticleSiteText);
                descriptionView = view.findViewById(R.id.themenArticleArticleDescription);
                progressBar = view.findViewById(R.id.themenArticleArticleProgressBar);
                View divider = view.findViewById(R.id.themenArticleDivider);

            }


            public void setArticle(Article article) {
                this.article = article;

            }
        }
    }

}
