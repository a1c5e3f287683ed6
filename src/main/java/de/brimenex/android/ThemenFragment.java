/*
 * Shows the saved themes of ThemenMonitorManager as a grid; each cell has a title with unread
 * count, the search phrase and up to five article previews. refreshThemes switches between the
 * description text and the grid, and runs on resume and when the manager reports a changed theme
 * list; the manager callbacks are posted to the UI thread first. An edit mode driven by
 * ThemeEditController lets the user mark themes by clicking them and delete the marked ones, both
 * from the manager and from the adapter's list. The mark-all button marks every article read on a
 * background thread, then posts an event whose handler redraws the grid. Manager listeners,
 * including one per cell holder, are registered while the view is built and removed in
 * onDestroyView.
 */
package de.brimenex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.uilib.EditModeController;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.xmlfeatures.Article;
import de.brimenex.android.xmlfeatures.ArticleManager;
import de.brimenex.android.xmlfeatures.Theme;
import de.brimenex.android.xmlfeatures.ThemenMonitorManager;
import de.brimenex.android.xmlfeatures.ThemenMonitorManagerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ThemenFragment extends RHPFragment implements View.OnClickListener, ThemenMonitorManagerListener, AdapterView.OnItemClickListener, EvReceiver {

    ThemesAdapter themesAdapter;
    protected ThemeEditController mEditCtrl;
    private boolean showMarkBoxes = false;

    /**
     * Two-digit day and month, each followed by a dot, then a colon.
     */
    SimpleDateFormat themeDateFormat = new SimpleDateFormat("dd.MM.:");
    private View descriptionText;
    private TextView newThemeButton;
    private TextView markAllButton;
    private FrameLayout savedItemsFrame;
    private GridView savedThemeList;


    @Override
    protected int getFragmentNameResId() {
        return R.string.themenagent;
    }

    /**
     * Reads the manager's current themes. A null or empty list hides the grid frame, shows the
     * description and empties the adapter; otherwise the grid shows a copy of the list with the
     * edit controller attached.
     */
    private void refreshThemes() {
        List<Theme> themes = ThemenMonitorManager.get().getThemes();

        if (themes == null || themes.size() <= 0) {
            savedItemsFrame.setVisibility(View.GONE);
            descriptionText.setVisibility(View.VISIBLE);
            // A null controller is ignored by setThemes, so the adapter keeps any controller set
            // earlier.
            themesAdapter.setThemes(null, null);
        } else {
            savedItemsFrame.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            themesAdapter.setThemes(themes, mEditCtrl);
        }
    }


    public String formatThemenDate(Date date) {
        return themeDateFormat.format(date);
    }

    @Override
    public void onClick(View v) {

        if (v == newThemeButton) {
            getMainActivity().showThemenMonitorNewThemeDialogFragment();
        } else if (v == markAllButton) {

            // Runs off the UI thread. Completion is signalled through the event, which uiEvent
            // handles by refreshing the adapter. The loop works on a copy of the theme list taken
            // when it starts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Theme> themes = new ArrayList<>(ThemenMonitorManager.get().getThemes());
                    for (int i = 0; i < themes.size(); i++) {

                        // Marks each article of each theme read, one call per article, reading
                        // every theme's article list as it is at that moment.
                        for (int j = 0; j < themes.get(i).getArticles().size(); j++) {
                            ArticleManager.get().markArticleAsRead(themes.get(i).getArticles().get(j));
                        }
                    }

                    // Posted once, after every article has been marked.
                    EV.post("ev_mark_all_task_done", null);

                }
            }).start();

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.radar_fragment, container, false);
        this.descriptionText = contentView.findViewById(R.id.radarDescriptionText);
        this.newThemeButton = contentView.findViewById(R.id.radar_button);
        this.markAllButton = contentView.findViewById(R.id.radar_mark_all_button);
        this.savedItemsFrame = contentView.findViewById(R.id.radar_saved_items_frame_layout);
        this.savedThemeList = contentView.findViewById(R.id.radar_saved_theme_list);
        this.newThemeButton.setOnClickListener(this);
        this.markAllButton.setOnClickListener(this);
        // The adapter starts empty, so getView, which needs the edit controller, runs only after
        // refreshThemes has passed mEditCtrl together with a non-empty theme list.
        this.themesAdapter = new ThemesAdapter(getActivity());
        this.savedThemeList.setAdapter(themesAdapter);

        this.savedThemeList.setOnItemClickListener(this);
        View deleteConclude1 = contentView.findViewById(R.id.radarDeleteCancelBtn);
        View deleteConclude2 = contentView.findViewById(R.id.radarDeleteConfirmBtn);
        View deleteConcludeGroup[] = new View[]{deleteConclude1, deleteConclude2};
        View uiButtonsToHide[] = new View[]{contentView.findViewById(R.id.radarDeleteBtn), contentView.findViewById(R.id.radar_button), contentView.findViewById(R.id.radar_mark_all_button)}; //buttons to hide in edit mode
        // radarDeleteBtn is the trigger that enters edit mode; cancel and confirm form the group
        // that concludes it, and the fragment is passed as the enclosing instance the inner
        // controller class needs.
        this.mEditCtrl = new ThemeDeleteEditController(this, getActivity(), contentView.findViewById(R.id.radarDeleteBtn), deleteConcludeGroup[0], deleteConcludeGroup[1], deleteConcludeGroup, uiButtonsToHide, getString(R.string.themenMonitorDeleteConfirmMsg), getString(R.string.themenMonitorDeleteTaskRunning));
        // Paired with removeListener in onDestroyView, so the registration lasts as long as the
        // view.
        ThemenMonitorManager.get().addListener(this);
        setHasOptionsMenu(true);

        if (isTablet())
            getMainActivity().selectNavBtn(this);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // The fragment's own registration and every cell holder's registrations are removed before
        // the view is torn down.
        ThemenMonitorManager.get().removeListener(this);
        if (themesAdapter != null) {
            themesAdapter.releaseHolders();
        }
        super.onDestroyView();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // The tag set in getView holds the theme bound to this cell.
        ThemesAdapter.ThemeViewHolder holder = (ThemesAdapter.ThemeViewHolder) view.getTag();
        if (mEditCtrl.isEditMode()) {
            // toggleMark returns the theme's new mark state, which is shown at once without
            // redrawing the grid.
            holder.setMarkState(true, mEditCtrl.toggleMark(holder.theme));

        } else {
            Theme theme = holder.theme;

            // A theme without articles opens nothing.
            if (!theme.getArticles().isEmpty()) {
                getMainActivity().gotoThemenArticles(theme.getThemeId());
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        EV.register("ev_mark_all_task_done", this);

        // Rebuilds the grid from the manager on every resume.
        refreshThemes();

        GA.trackScreenView("Themenagent : \u00DCbersicht", "Themenagent");
        C1.get().trackEvent("NA_Themenagent", C1.C1DocType.Search, null);
    }

    @Override
    public void themeListUpdated() {
        // getActivity returns null once the fragment is detached; the resulting exception is
        // swallowed, so the callback then does nothing.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshThemes();
                }
            });
        } catch (Throwable ignore) {
        }

    }

    @Override
    public void themeUpdateStarted(Theme theme) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Checked again inside the runnable because it runs later, by which time the
                    // fragment may have been removed.
                    if (themesAdapter != null && ThemenFragment.this.isAdded()) {
                        themesAdapter.notifyDataSetChanged();
                    }

                }
            });
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void themeUpdated(Theme theme) {

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (themesAdapter != null && ThemenFragment.this.isAdded()) {
                        themesAdapter.notifyDataSetChanged();
                    }

                }
            });
        } catch (Throwable ignore) {
        }
    }

    @Override
    public boolean uiEvent(String event, Object data) {

        if (!this.isAdded()) {
            return false;
        }

        // Compared case-insensitively; the mark-all event is the only one handled here.
        if (event.equalsIgnoreCase("ev_mark_all_task_done")) {

            this.themesAdapter.notifyDataSetChanged();


        }

        // Returns true whenever the fragment is attached, whatever the event.
        return true;
    }

    /**
     * Edit controller for the grid that handles the confirm click itself by deleting the marked
     * themes. The constructor registers it as the confirm button's listener, so confirm clicks
     * reach onClick below, and all other clicks go on to EditModeController.
     */
    abstract class ThemeEditController extends EditModeController {

        private View cancelButton;
        private View confirmButton;

        public ThemeEditController(Activity activity, View editTrigger, View cancelBtn, View confirmBtn, View concludeControlGroup[], View uiGroupToHide[], CharSequence confirmPopupMsg, CharSequence taskRunningMsg) {
            super(activity, editTrigger, cancelBtn, confirmBtn, concludeControlGroup, uiGroupToHide, confirmPopupMsg, taskRunningMsg);
            this.cancelButton = cancelBtn;
            this.confirmButton = confirmBtn;
            this.confirmButton.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (v == this.confirmButton) {
                // Unchecked cast through a raw HashSet; it holds because the marks come only from
                // toggleMark calls with holder themes.
                HashSet<Theme> themes = (HashSet<Theme>) (HashSet) getMarked();
                if (themes.size() > 0) {
                    List<Theme> itemsToRemove = new ArrayList<>();

                    for (Theme theme : themes) {
                        itemsToRemove.add(theme);
                    }

                    if (!itemsToRemove.isEmpty()) {

                        StringBuilder themeNames = new StringBuilder();
                        StringBuilder phrases = new StringBuilder();
                        // Counts the themes appended so far; a separator is added while more
                        // themes follow. For A, B and C the names become "A|B|C".
                        int currentIndex = 0;

                        for (Theme theme : itemsToRemove) {
                            if (theme == null) {
                                continue;
                            }
                            currentIndex++;

                            themeNames.append(theme.getTitle());
                            phrases.append(theme.getPhrase());

                            if (itemsToRemove.size() > currentIndex) {
                                themeNames.append("|");
                                phrases.append("|");
                            }
                        }

                        HashMap<String, String> params = new HashMap<>();
                        params.put("subject_name", themeNames.toString());
                        params.put("search_term", phrases.toString());

                        // The tracked event carries the joined titles and phrases of the deleted
                        // themes.
                        GA.trackEvent("themenagent_loschen", params);
                    }

                    // The themes are removed from the manager and also, at once, from the
                    // adapter's own list. The iterator's remove avoids the
                    // ConcurrentModificationException a list remove inside the loop would cause.
                    ThemenMonitorManager.get().removeThemes(null, itemsToRemove);
                    Iterator<Theme> it = themesAdapter.getThemes().iterator();

                    while (it.hasNext()) {
                        Theme theme = it.next();

                        if (itemsToRemove.contains(theme)) {
                            it.remove();
                        }
                    }

                    themesAdapter.notifyDataSetChanged();
                }
                // Runs after every confirm, even with nothing marked. Passing the cancel button
                // routes the call to the else branch, so the superclass leaves edit mode as on a
                // cancel click.
                onClick(cancelButton);
            } else {
                super.onClick(v);
            }
        }
    }


    /**
     * Keeps its own copy of the theme list, which getThemes exposes so the delete handler can
     * remove entries in place.
     */
    class ThemesAdapter extends BaseAdapter {

        private Context context;
        private List<Theme> themes;
        private EditModeController editController;
        /**
         * Every holder created, kept so that releaseHolders can remove each one's listener
         * registrations.
         */
        private List<ThemeViewHolder> holders = new ArrayList<>();

        public ThemesAdapter(Context context) {
            this.context = context;
            this.themes = new ArrayList<>();
        }

        public List<Theme> getThemes() {
            return themes;
        }

        private void releaseHolders() {
            for (ThemeViewHolder holder : holders) {
                ThemenMonitorManager.get().removeListener(holder);
                ArticleManager.get().removeListener(holder);
            }
            holders.clear();
        }

        /**
         * Clears the list and copies the given themes; a null or empty collection leaves the list
         * empty. A null controller keeps the previous one.
         */
        public void setThemes(Collection<Theme> items, EditModeController editController) {
            this.themes.clear();

            if (items != null && items.size() > 0) {
                themes.addAll(items);
            }

            if (editController != null) {
                this.editController = editController;
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.themes.size();
        }

        @Override
        public Object getItem(int position) {
            return this.themes.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Position -1 maps to id 0; any other position returns that theme's id.
            if (position == -1) {
                return 0;
            }
            return themes.get(position).getThemeId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThemeViewHolder themeViewHolder;
            View view;

            // A recycled view is reused only if its tag is a ThemeViewHolder; otherwise a new view
            // and holder are created, and the holder registers itself as a listener.
            if (convertView == null || !(convertView.getTag() instanceof ThemeViewHolder)) {
                view = LayoutInflater.from(context).inflate(R.layout.radar_fragment_saved_theme_item, parent, false);
                themeViewHolder = new ThemeViewHolder(view);
                view.setTag(themeViewHolder);
            } else {
                view = convertView;
                themeViewHolder = ((ThemeViewHolder) view.getTag());
            }

            if (showMarkBoxes) {
                themeViewHolder.markImage.setVisibility(View.VISIBLE);
            } else {
                themeViewHolder.markImage.setVisibility(View.INVISIBLE);
            }

            themeViewHolder.bindTheme(themes.get(position));
            // Requires editController to be set. The mark shows only in edit mode, and it is
            // activated when the controller has marked this theme.
            themeViewHolder.setMarkState(editController.isEditMode(), editController.isMarked(themes.get(position)));

            return view;
        }


        private class ThemeViewHolder implements ThemenMonitorManagerListener, ArticleManager.ArticleManagerListener {
            private Theme theme;
            private View container;
            private ImageView markImage;
            private TextView titleView;
            private TextView keyWordsView;
            private TextView emptyInfo;
            private LinearLayout articleList;
            private List<ArticlePreviewHolder> articleRows;
            View item1;
            View item2;
            View item3;
            View item4;
            View item5;


            public ThemeViewHolder(View view) {
                this.container = view.findViewById(R.id.radarSavedThameContainer);
                this.markImage = view.findViewById(R.id.radarSelectMark);
                this.titleView = view.findViewById(R.id.radar_saved_theme_title);
                this.keyWordsView = view.findViewById(R.id.radar_saved_theme_key_words);
                this.articleList = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_container);
                this.item1 = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_1);
                this.item2 = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_2);
                this.item3 = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_3);
                this.item4 = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_4);
                this.item5 = view.findViewById(R.id.radar_fragment_saved_theme_item_list_item_5);

                this.emptyInfo = view.findViewById(R.id.radar_saved_theme_empty_info);
                // Every new holder registers with both managers; releaseHolders removes the
                // registration when the fragment view is destroyed.
                ThemenMonitorManager.get().addListener(this);
                ArticleManager.get().addListener(this);
                holders.add(this);
            }

            public void bindTheme(Theme theme) {
                this.theme = theme;

                if (this.theme != null) {
                    // The pattern string receives the theme title and its unread article count.
                    this.titleView.setText(String.format(getString(R.string.themenMonitorFragmentThemeTitlePattern), this.theme.getTitle(), this.theme.getUnreadArticlesCount()));
                    this.keyWordsView.setText("Suchwort: " + this.theme.getPhrase());


                    // An empty theme gets the popup background colour, an info text naming its
                    // phrase, and no preview rows.
                    if (this.theme.getArticles().size() == 0) {
                        container.setBackgroundColor(getResources().getColor(R.color.settings_popup_bg));
                        this.emptyInfo.setVisibility(View.VISIBLE);
                        this.emptyInfo.setText(getString(R.string.radar_saved_theme_empty_info, this.theme.getPhrase()));
                        this.articleList.setVisibility(View.GONE);
                    } else {
                        container.setBackgroundColor(getResources().getColor(R.color.white));
                        this.emptyInfo.setVisibility(View.INVISIBLE);
                        this.articleList.setVisibility(View.VISIBLE);
                        // A fresh list of preview holders is built on every bind, so their view
                        // lookups also repeat on every bind.
                        this.articleRows = new ArrayList<>();

                        // At most the first five articles get a preview, matching the five fixed
                        // slots item1 to item5.
                        for (int i = 0; i < this.theme.getArticles().size() && i < 5; i++) {
                            articleRows.add(new ArticlePreviewHolder(this.theme.getArticles().get(i), i));
                        }

                        for (int i = 0; i < this.articleRows.size(); i++) {

                            switch (i) {
                                case 0:
                                    item1.setVisibility(View.VISIBLE);
                                    this.articleRows.get(i).bindView(item1);
                                    break;
                                case 1:
                                    item2.setVisibility(View.VISIBLE);
                                    this.articleRows.get(i).bindView(item2);
                                    break;
                                case 2:
                                    item3.setVisibility(View.VISIBLE);
                                    this.articleRows.get(i).bindView(item3);
                                    break;
                                case 3:
                                    item4.setVisibility(View.VISIBLE);
                                    this.articleRows.get(i).bindView(item4);
                                    break;
                                case 4:
                                    item5.setVisibility(View.VISIBLE);
                                    this.articleRows.get(i).bindView(item5);
                                    break;
                            }

                            // On smartphones the last shown preview has no divider under it.
                            if (isSmartphone() && i == this.articleRows.size() - 1) {
                                this.articleRows.get(i).hideDivider();
                            }
                        }


                        // Slots beyond the shown previews are hidden. GONE on smartphones
                        // collapses them, while INVISIBLE elsewhere keeps their height. For
                        // example, two articles hide item3 to item5. Together with the loop above,
                        // every slot gets a visibility on each bind, so a recycled cell shows no
                        // stale rows.
                        if (this.articleRows.size() < 5) {
                            switch (this.articleRows.size()) {
                                case 1:
                                    item2.setVisibility(isSmartphone() ? View.GONE : View.INVISIBLE);
                                    item3.setVisibility(isSmartphone() ? View.GONE : View.INVISIBLE);
                                    item4.setVisibility(isSmartphone() ? View.GONE : View.INVISIBLE);
                                    item5.setVisibility(isSmartphone() ? View.GONE : View.INVISIBLE);
                                    break;
                                case 2:
                                    item3.setVisibility(isSmartphone() ? View.GONE : View.INVISIBLE);
                                    item4.setVisibility(isSmartphone() ? View.GONE : View.INVISIBLE);
                                    item5.setVisibility(isSmartphone() ? View.GONE : View.INVISIBLE);
                                    break;
                                case 3:
                                    item4.setVisibility(isSmartphone() ? View.GONE : View.INVISIBLE);
                                    item5.setVisibility(isSmartphone() ? View.GONE : View.INVISIBLE);
                                case 4:
                                    item5.setVisibility(isSmartphone() ? View.GONE : View.INVISIBLE);
                                    break;
                            }
                        }
                    }


                } else {
                    // For a null theme only the title is cleared.
                    this.titleView.setText(null);
                }
            }

            /**
             * The mark is visible only in edit mode; the activated state shows whether the theme
             * is marked.
             */
            public void setMarkState(boolean isInEditMode, boolean marked) {
                this.markImage.setVisibility(isInEditMode ? View.VISIBLE : View.INVISIBLE);
                this.markImage.setActivated(marked);
            }

            @Override
            public void themeListUpdated() {

            }

            @Override
            public void themeUpdated(Theme theme) {
            }

            @Override
            public void themeUpdateStarted(Theme theme) {

            }

            @Override
            public void articlesReadUpdated(Article article) {
            }

            @Override
            public void articleUpdated(Article article, boolean score) {
            }

            /**
             * Binds one article preview into one of the five fixed slots of a theme cell.
             */
            class ArticlePreviewHolder {

                private int position;
                private View root;
                private TextView dateView;
                private TextView titleView;
                private View divider;
                private View markView;
                private Article article;


                public ArticlePreviewHolder(Article article, int position) {
                    this.article = article;
                    this.position = position;

                }

                public View bindView(View root) {
                    // Views are looked up on the first bindView call of this holder and reused
                    // after that.
                    if (this.root == null) {
                        this.root = root;
                        this.dateView = root.findViewById(R.id.radar_fragment_saved_theme_item_list_item_date);
                        this.titleView = this.root.findViewById(R.id.radar_fragment_saved_theme_item_list_item_title);
                        this.divider = this.root.findViewById(R.id.radar_fragment_saved_theme_item_list_item_divider);
                        this.markView = this.root.findViewById(R.id.radar_fragment_saved_theme_item_list_item_mark);
                    }

                    // Requires the article to have a PdfDocument, whose release date is shown.
                    this.dateView.setText(formatThemenDate(article.getPdfDocument().getReleaseDateFull()));
                    this.titleView.setText(Html.fromHtml(article.getTitle()));

                    // The unread marker shows only while the article is unread.
                    if (this.article.unreadArticle()) {
                        this.markView.setVisibility(View.VISIBLE);
                    } else {
                        this.markView.setVisibility(View.INVISIBLE);
                    }

                    // The fifth slot, position 4, never shows a divider; hideDivider covers the
                    // last slot on smartphones.
                    if (this.position == 4) {
                        this.divider.setVisibility(View.GONE);
                    } else {
                        this.divider.setVisibility(View.VISIBLE);
                    }
                    return this.root;
                }

                /**
                 * Must follow bindView, which looks up the divider.
                 */
                public void hideDivider() {
                    this.divider.setVisibility(View.GONE);
                }
            }
        }
    }
}
