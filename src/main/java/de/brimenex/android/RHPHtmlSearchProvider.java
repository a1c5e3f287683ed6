/*
 * Runs a text search over every article of the loaded pages and posts one result for each
 * occurrence of the phrase. The searchable text of each article, made of its title, vorspann and
 * text without tags, is built once and cached by article id. It is stored as an original and a
 * lower-cased copy: matching uses the lower-cased copy, and snippets are cut from the original.
 */
package de.brimenex.android;

import com.obnomex.html.search.HtmlSearchProvider;
import com.obnomex.util.TextUtils;

import de.brimenex.android.RHPHtmlPage.RHPHtmlArticle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RHPHtmlSearchProvider extends HtmlSearchProvider
{
	protected RHPHtmlInterface mHi;
	/**
	 * Maps an article id to a pair of {original text, lower-cased text}; articles that share an id
	 * share one entry.
	 */
	protected Map<String, String[]> mArticleSearchableContentCache = new HashMap<String, String[]>();

	public RHPHtmlSearchProvider(RHPHtmlInterface hi)
	{
		mHi = hi;
	}

	@Override
	public boolean jumpToResult(HtmlSearchResultItem item)
	{
		// Assumes every result given to this method was posted by this provider.
		RHPHtmlArticle article = ((RHPHtmlSearchResult) item).getArticle();
		((HtmlActivity) mHi.getHtmlReaderActivity()).gotoArticle(article);
		return false;
	}

	@Override
	protected void runSearch(String phrase)
	{
		List<RHPHtmlPage> pages = mHi.getPages();
		for (int i = 0; i < pages.size(); i++)
		{
			List<RHPHtmlArticle> arts = pages.get(i).getArticles();
			for (int j = 0; j < arts.size(); j++)
			{
				// Cancellation is checked before each article, so a search stops between articles,
				// not partway through one.
				if (isSearchCancelled(phrase)) return;
				RHPHtmlArticle art = arts.get(j);

				String[] content = mArticleSearchableContentCache.get(art.getId());
				if (content == null)
				{
					String contentStr = "";

					String title = TextUtils.removeHtmlTags(art.getArticleTitle());
					if (title != null)
					{
						contentStr += title + "\n";
					}

					String t = TextUtils.removeHtmlTags(art.getArticleVorspann());
					// The vorspann is left out when it matches the title exactly.
					if (t != null && !t.equals(title)) contentStr += t + "\n";

					t = TextUtils.removeHtmlTags(art.getArticleText());
					if (t != null) contentStr += t;

					if (contentStr != null)
					{
						content = new String[]{contentStr, contentStr.toLowerCase()};
						mArticleSearchableContentCache.put(art.getId(), content);
					}
				}

				if (content != null)
				{
					int from = 0;
					// The phrase is not lower-cased here, so it can only match text whose
					// lower-cased form contains it as given.
					int start = content[ 1 ].indexOf(phrase, from);
					while (start >= 0)
					{
						// Resuming one character after the match lets matches overlap: "aa" in
						// "aaa" posts results at 0 and 1.
						from = start + 1;
						// The snippet runs from the match to the end of the article text.
						String foundTextPart = content[ 0 ].substring(start);
						postResult(new RHPHtmlSearchResult(phrase, art, foundTextPart));
						start = content[ 1 ].indexOf(phrase, from);
					}
				}
			}
		}
	}

	public static class RHPHtmlSearchResult implements HtmlSearchResultItem
	{
		protected final String mSearchPhrase;
		protected final RHPHtmlArticle mArticle;
		protected final String mFoundTextPart;
		protected final String mTitle;

		protected RHPHtmlSearchResult(String phrase, RHPHtmlArticle article, String foundTextPart)
		{
			mSearchPhrase = phrase;
			mArticle = article;
			// The title is stripped of tags, and it is empty when the article has no title.
			mTitle = mArticle.getArticleTitle() == null ? "" : TextUtils.removeHtmlTags(mArticle.getArticleTitle());
			mFoundTextPart = foundTextPart;
		}

		public RHPHtmlArticle getArticle()
		{
			return mArticle;
		}

		@Override
		public String getFoundTextPart()
		{
			return mFoundTextPart;
		}

		@Override
		public String getPageTitle()
		{
			return mTitle;
		}

		@Override
		public String getSearchPhrase()
		{
			return mSearchPhrase;
		}

		@Override
		public long getUniqueId()
		{
			return mArticle.getUniqueId();
		}

	}
}
