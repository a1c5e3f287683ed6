/*
 * Runs a global article search and shows the results in a list. startSearch passes the phrase to
 * SearchManager with this fragment as listener. The progress indicator stays on until
 * searchFinished stores the results in the static mArticles and installs a new adapter. Because
 * mArticles is static and onCreateView clears the adapter, onResume rebuilds the list from the
 * last results after the view is recreated. Purchase and access events only redraw the rows.
 * Tapping a row either triggers its buy button or opens the readable results in PdfAVActivity.
 */
package de.brimenex.android;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.util.TextUtils;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.views.RHPAnimation;
import de.brimenex.android.xmlfeatures.Article;
import de.brimenex.android.xmlfeatures.SearchManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GlobalSearchFragment extends RHPFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        SearchManager.SearchManagerListener, EvReceiver
{
    protected EditText mSearchEdit;
    protected View mSearchProgress;
    protected ListView mList;
    protected String mSearchPhrase;
    /**
     * Kept separately from the views so onResume can reapply the progress state after the view is
     * rebuilt.
     */
    protected boolean mIsProgress = false;

    protected ArticleAdapter mArticlesAdapter;

    /**
     * Static, so results outlive this fragment's view and instance; the back-with-results button
     * clears it.
     */
    protected static List<Article> mArticles;

    protected View backButtonNoResults;
    protected View backButtonWithResults;
    protected LinearLayout searchTopBar;
    protected View searchButton;
    protected TextView searchInfoText;

    /**
     * Articles without a PDF document count as accessible; otherwise access is decided by the
     * subscription's document-access check.
     */
    protected boolean isArticleNotBought( Article article )
    {
        if ( article.getPdfDocument() == null ) return (false);

        return (!App.get().abo().hasDocAccess( article.getPdfDocument() ));
    }

    @Override
    public void onClick( View v )
    {
        // The keyboard is hidden only when the search actually started, so a phrase that is too
        // short leaves it open for editing.
        if ( v == searchButton )
        {
            if ( startSearch( mSearchEdit.getText().toString() ) )
            {
                hideKeyboard( mSearchEdit );
            }
        }
        else if ( v == backButtonNoResults )
        {
            hideKeyboard( this.getView() );
            getMainActivity().onBackPressed();
        }
        else if ( v == backButtonWithResults )
        {
            // Resets to the empty-search layout: clears the text, moves the top bar back, shows
            // the info text and hides the list.
            mSearchEdit.setText( "" );

            final int topMargin = getResources().getDimensionPixelSize( R.dimen.searchTopBarMarginNoResuts );
            RHPAnimation.animateTopMarginChange( searchTopBar, topMargin );

            if( isTablet() )
            {
                backButtonNoResults.setVisibility( View.VISIBLE );
            }

            backButtonWithResults.setVisibility( View.GONE );
            searchInfoText.setVisibility( View.VISIBLE );
            mList.setVisibility( View.GONE );

            // Clearing the static results stops onResume from rebuilding the old list.
            mArticles = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View mainView = inflater.inflate( R.layout.globalsearch_fragment, container, false );

        backButtonNoResults = mainView.findViewById( R.id.backButtonNoResults );
        backButtonNoResults.setOnClickListener( this );

        backButtonWithResults = mainView.findViewById( R.id.backButtonWithResults );
        backButtonWithResults.setOnClickListener( this );

        searchInfoText = (TextView) mainView.findViewById( R.id.searchInfoText );

        mList = (ListView) mainView.findViewById( R.id.searchResultList );
        mList.setOnItemClickListener( this );
        // A fresh view has no adapter yet; onResume relies on this null to rebuild one from
        // mArticles.
        mArticlesAdapter = null;

        searchTopBar = (LinearLayout) mainView.findViewById( R.id.searchTopBar );

        searchButton = mainView.findViewById( R.id.searchButton );
        searchButton.setOnClickListener( this );

        mSearchProgress = mainView.findViewById( R.id.searchProgress );
        mSearchEdit = (EditText) mainView.findViewById( R.id.searchFragmentPhraseEdit );

        mSearchEdit.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView textView, int actionId, KeyEvent keyEvent )
            {
                // Returns true for every editor action, so all of them are consumed, but only the
                // search action starts a search.
                if ( actionId == EditorInfo.IME_ACTION_SEARCH )
                {
                    if ( startSearch( mSearchEdit.getText().toString() ) )
                    {
                        hideKeyboard( mSearchEdit );
                    }
                }
                return (true);
            }
        } );

        return (mainView);
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
        // Sized for all results, but only readable articles are added.
        ArrayList<Article> list = new ArrayList<Article>( mArticlesAdapter.articles.size() );

        ArticleAdapter.ArticleRowHolder holder = (ArticleAdapter.ArticleRowHolder) view.getTag();
        // A row whose buy button is shown is not opened; the tap is forwarded to the buy button's
        // listener.
        if ( holder.buyButton.getVisibility() == View.VISIBLE )
        {
            holder.buyButton.performClick();
            return;
        }

        // only readable articles are passed on, so the clicked position is shifted accordingly
        int offset = position;

        // Example: rows [A readable, B not bought, C readable] and a tap on position 2 (C). B sits
        // before position 2, so offset drops to 1. The list becomes [A, C], and index 1 is C.
        for ( int i = 0; i < mArticlesAdapter.articles.size(); i++ )
        {
            Article article = mArticlesAdapter.articles.get( i );
            if ( isArticleNotBought( article ) || article.getContent() == null )
            {
                if ( i < position )
                {
                    offset--;
                }
            }
            else
            {
                list.add( article );
            }
        }

        // The reader receives only the readable articles, together with the adjusted start index.
        PdfAVActivity.showArticles( getActivity(), list, offset );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Returns before registering events or touching views when the fragment is not attached.
        if ( !isAdded() ) return;

        setProgressMode( mIsProgress );
        EV.register( "EvArticlesUpdated", this );
        EV.register( "evPayLibPurchaseSuccess", this );
        EV.register( "evDocAccessUpdated", this );

        // True after the view was recreated while earlier results still exist in the static list.
        if ( mArticles != null && mArticlesAdapter == null )
        {
            mArticlesAdapter = new ArticleAdapter( mArticles );
            mList.setAdapter( mArticlesAdapter );

            showResultsLayout();
        }
        if ( mSearchEdit != null )
        {
            // Restores the last phrase; it is null before any search.
            mSearchEdit.setText( mSearchPhrase );
        }

        /////// ANALYTICS
        GA.trackScreenView( "Suche", "Suche" );
    }

    private void showResultsLayout()
    {
        final int topMargin = getResources().getDimensionPixelSize( R.dimen.searchTopBarMarginWithResuts );
        RHPAnimation.animateTopMarginChange( searchTopBar, topMargin );

        if( isTablet() )
        {
            backButtonNoResults.setVisibility( View.GONE );
        }

        backButtonWithResults.setVisibility( View.VISIBLE );
        searchInfoText.setVisibility( View.GONE );
        mList.setVisibility( View.VISIBLE );
    }

    @Override
    public void searchFinished( String searchPhrase, List<Article> articles )
    {
        // Cleared before the isAdded check so the stored flag is off even if the fragment was
        // detached meanwhile.
        setProgressMode( false );
        if ( !isAdded() ) return;

        hideKeyboard( mSearchEdit );

        // A null result is stored as an empty list, so the results layout still shows, just with
        // no rows.
        mArticles = articles;
        if ( mArticles == null )
        {
            mArticles = new ArrayList<Article>();
        }
        mArticlesAdapter = new ArticleAdapter( GlobalSearchFragment.mArticles );
        mList.setAdapter( mArticlesAdapter );

        showResultsLayout();
    }

    public void setProgressMode( boolean isProgress )
    {
        // The flag is stored even when the views are absent, and only applied to them while the
        // fragment is attached.
        mIsProgress = isProgress;

        if ( mSearchProgress != null && isAdded() )
        {
            if ( isProgress )
            {
                if ( searchButton != null )
                {
                    searchButton.setVisibility( View.INVISIBLE );
                }

                mSearchProgress.setVisibility( View.VISIBLE );
            }
            else
            {
                if ( searchButton != null )
                {
                    searchButton.setVisibility( View.VISIBLE );
                }

                mSearchProgress.setVisibility( View.INVISIBLE );
            }
        }
    }

    public boolean startSearch( String searchPhrase )
    {
        // Phrases shorter than two characters are rejected without searching; a false result tells
        // callers to keep the keyboard open.
        if ( searchPhrase == null || searchPhrase.length() < 2 )
        {
            return (false);
        }

        mSearchPhrase = searchPhrase;

        if ( mList != null )
        {
            // Clearing the adapter removes old results while the new search runs.
            mList.setAdapter( null );
        }

        setProgressMode( true );
        // This fragment is passed as the listener; results arrive in searchFinished, which also
        // ends the progress mode.
        SearchManager.get().performArticleSearch( mSearchPhrase, this, null, null );

        GA.legacyTrackEvent( "Suche (global)", "Suche", mSearchPhrase );
        C1.get().trackEvent( "NA_Suche (global)", C1.C1DocType.Search, null );

        // Writes the phrase back into the field, which matters when startSearch is called with
        // text that did not come from the field.
        if ( isSmartphone() && mSearchEdit != null )
        {
            mSearchEdit.setText( mSearchPhrase );
        }

        return (true);
    }

    @Override
    public boolean uiEvent( String event, Object data )
    {
        // Events arriving while detached are ignored and reported as not handled.
        if ( !isAdded() ) return (false);

        if ( event.equals( "EvArticlesUpdated" ) || event.equals( "evPayLibPurchaseSuccess" ) || event.equals( "evDocAccessUpdated" ) )
        {
            if ( mArticlesAdapter != null )
            {
                mArticlesAdapter.notifyDataSetChanged();
            }
        }

        // Returns true only while the fragment is both resumed and visible.
        return (isResumed() && isVisible());
    }

    /**
     * Shows the search results using a view-holder row layout. bind recomputes the buy state on
     * each call, so notifyDataSetChanged after purchase events updates the buy buttons.
     */
    class ArticleAdapter extends ArrayAdapter
    {
        final GlobalSearchFragment globalSearchFragment = GlobalSearchFragment.this;
        List<Article> articles;
        /**
         * Formats as weekday abbreviation followed by day.month.year, in the device's default
         * locale.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat( "EE dd.MM.yyyy" );

        public ArticleAdapter( List articles )
        {
            super( getActivity(), R.layout.search_list_row, articles );
            this.articles = articles;
        }

        @Override
        public Object getItem( int i )
        {
            return (Article) articles.get( i );
        }

        @Override
        public View getView( int i, View convertView, ViewGroup parent )
        {
            // Rows are recycled: a holder is created only for new views and stored as the view's
            // tag, which onItemClick also reads.
            if ( convertView == null )
            {
                convertView = LayoutInflater.from( getActivity() )
                        .inflate( R.layout.search_list_row, parent, false );
                convertView.setTag( new ArticleRowHolder( convertView ) );
            }
            ((ArticleRowHolder) convertView.getTag()).bind( articles.get( i ) );
            return (convertView);
        }

        class ArticleRowHolder
        {
            final ArticleAdapter adapter = ArticleAdapter.this;
            Article article;
            TextView dateText;
            TextView nameText;
            TextView siteText;
            TextView titleText;
            TextView descriptionText;
            TextView buyButton;
            private ProgressBar progressBar;

            public ArticleRowHolder( View view )
            {
                dateText = (TextView) view.findViewById( R.id.searchResultItemPdfDateText );
                nameText = (TextView) view.findViewById( R.id.searchResultItemPdfNameText );
                siteText = (TextView) view.findViewById( R.id.searchResultItemSiteText );
                titleText = (TextView) view.findViewById( R.id.searchResultArticleTitle );
                descriptionText = (TextView) view.findViewById( R.id.searchResultArticleDescription );
                buyButton = (TextView) view.findViewById( R.id.searchResultBuyButton );
                progressBar = (ProgressBar) view.findViewById( R.id.searchResultArticleProgressBar );
            }

            public void bind( Article info )
            {
                article = info;
                // A new listener is set on each bind so a recycled row's button acts on the
                // article it now shows.
                if ( isArticleNotBought( info ) )
                {
                    buyButton.setVisibility( View.VISIBLE );
                    buyButton.setOnClickListener( new SearchResultBuyClickListener( this ) );
                }
                else
                {
                    buyButton.setVisibility( View.GONE );
                }

                dateText.setText( info.getPdfDocument() != null ? dateFormat.format( info.getPdfDocument().getReleaseDateFull() ) : "" );
                nameText.setText( info.getPdfDocument() != null ? info.getPdfDocument().getGroup().getName() : "" );

                // A page of -1 means no page number. INVISIBLE keeps the row's layout steady.
                if ( info.getPage() == -1 )
                {
                    siteText.setVisibility( View.INVISIBLE );
                }
                else
                {
                    siteText.setVisibility( View.VISIBLE );
                    siteText.setText( String.format( "Seite %s", info.getPage() ) );
                }

                titleText.setText( info.getTitle() == null ? "" : Html.fromHtml( info.getTitle() ) );

                // A missing text shows the row's progress bar instead of a description; a later
                // notifyDataSetChanged redraws the row.
                if ( info.getText() == null )
                {
                    descriptionText.setText( "" );
                    progressBar.setVisibility( View.VISIBLE );
                }
                else
                {
                    progressBar.setVisibility( View.INVISIBLE );

                    // Tags are stripped and runs of whitespace reduced before the rest is rendered
                    // with Html.fromHtml.
                    String t = TextUtils.reduceWhiteSpaceChars( TextUtils.removeHtmlTags( info.getText() ) );
                    descriptionText.setText( Html.fromHtml( t ) );
                }
            }
        }
    }
}
