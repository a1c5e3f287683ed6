/*
 * Click handler for a search-result row. When the row's buy button is the clicked view, it goes
 * through the row's adapter and fragment to ask the main activity to show the buy/read screen for
 * the article's PDF document.
 */
package de.brimenex.android;

import android.view.View;

class SearchResultBuyClickListener implements View.OnClickListener {

	final GlobalSearchFragment.ArticleAdapter.ArticleRowHolder searchResultHolder;

	SearchResultBuyClickListener(GlobalSearchFragment.ArticleAdapter.ArticleRowHolder _searchResultHolder ) {
		searchResultHolder = _searchResultHolder;
	}
	@Override
	public void onClick( View view ) {
		// Clicks on any other view this listener is attached to are ignored.
		if(view==searchResultHolder.buyButton){
			//Open the buy/read screen for the issue the article belongs to
			searchResultHolder.adapter.globalSearchFragment.getMainActivity().
					showBuyReadFragment(searchResultHolder.article.getPdfDocument());
		}
	}
}
