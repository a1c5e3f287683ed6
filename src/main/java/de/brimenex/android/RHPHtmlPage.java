package de.brimenex.android;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RHPHtmlPage implements HtmlInhaltItem
{
	protected int mPageIdx;
	protected String mPageDisplayedId;
	protected String mPageTitle;
	protected String mType;
	protected String mPath;
	protected String mUri;
	protected File mHtmlRootDir;
	protected File mHtmlFile;

	protected List<RHPHtmlArticle> mArticles = new ArrayList<RHPHtmlArticle>();

	protected static Pattern mTitlePattern = Pattern.compile("<[^>]*class=\"title\"[^>]*>");
	protected static Pattern mHeadlinePattern = Pattern.compile("<[a-zA-Z0-9]+[^>]*class=\\\"vorspann\\\"[^>]*>");
	protected static Pattern mTextPattern = Pattern.compile("<[a-zA-Z0-9]+[^>]*class=\\\"text\\\"[^>]*>");

	public RHPHtmlPage(File htmlRootDir, int pageIdx, String displayedPageId, String pageTitle, String type, String path)
	{
		mPageIdx = pageIdx;
		mPageDisplayedId = displayedPageId;
		mPageTitle = pageTitle;
		mType = type;
		mPath = path;

		mHtmlRootDir = htmlRootDir;
		mHtmlFile = new File(mHtmlRootDir, mPath);
		mUri = "file://" + mHtmlFile.getAbsolutePath();
	}

	public void addArticle(String artId, String artKicker, String artHeadline, String artPath)
	{
		// The article index is the list size before adding, so articles are numbered 0, 1, 2 in
		// the order they are added; that index feeds the article's getUniqueId.
		mArticles.add(new RHPHtmlArticle(mArticles.size(), this.mHtmlRootDir, artId, artKicker, artHeadline, artPath));
	}

	public List<RHPHtmlArticle> getArticles()
	{
		return mArticles;
	}

	public String getDisplayedPageId()
	{
		return mPageDisplayedId;
	}

	public File getHtmlFile()
	{
		return mHtmlFile;
	}

	@Override
	public int getItemViewType()
	{
		return R.layout.html_inhalt_page_item;
	}

	public int getPageIdx()
	{
		return mPageIdx;
	}

	public String getPath()
	{
		return mPath;
	}

	public String getTitle()
	{
		return mPageTitle;
	}

	@Override
	public long getUniqueId()
	{
		// Puts the page index plus one in the upper 32 bits, so page ids never collide with article
		// ids (page 0's too) while article indices stay below 65536. For example, page 2 gives
		// 0x300000000.
		return (long) (mPageIdx + 1) << 32;
	}

	public String getUri()
	{
		// Only an external page whose path starts with "http" gets its path back unchanged; any
		// other page gets the file URI.
		if (isExternal() && mPath.startsWith("http")) { return mPath; }

		return mUri;
	}

	public boolean isExternal()
	{
		return mType.equalsIgnoreCase("external");
	}

	public boolean isReadyToLoad()
	{
		// An external page counts as ready without any file check; a local page needs its HTML
		// file on disk.
		return isExternal() || mHtmlFile.exists();
	}

	/**
	 * A non-static inner class, so each article reaches its page's mPageIdx and is returned by
	 * getPage.
	 */
	public class RHPHtmlArticle implements HtmlInhaltItem
	{
		protected String mArticleHtmlStr;
		protected String mArticleVorspann;
		protected String mArticleTitle;
		protected String mArticleText;
		protected String mSpeechText;

		protected File mArticleHtmlFile;
		protected String mArticleFileUri;

		protected String id;
		protected String kicker;
		protected String headline;
		protected String path;
		protected int mIdx;

		protected RHPHtmlArticle(int artIdx, File htmlRootDir, String artId, String artKicker, String artHeadline, String artPath)
		{
			mIdx = artIdx;
			id = artId;
			kicker = artKicker;
			headline = artHeadline;
			path = artPath;
			mArticleHtmlFile = new File(htmlRootDir, path);
			mArticleFileUri = "file://" + mArticleHtmlFile.getAbsolutePath();
		}

		public String getArticleHeadline()
		{
			if (mArticleTitle != null) return mArticleTitle;
			mArticleTitle = TextUtils.extractHtmlTagClassContent(getArticleHtmlStr(), "headline");
			// A missing part leaves the cache null, so later calls search the HTML again.
			if (mArticleTitle == null) return null;
			mArticleTitle = mArticleTitle.replace("&shy;", "");
			mArticleTitle = mArticleTitle.trim();
			return mArticleTitle;
		}

		public String getArticleHtmlStr()
		{
			if (mArticleHtmlStr == null)
			{
				// The file is read once on first use, and later extractions reuse the same string.
				mArticleHtmlStr = TextUtils.loadTextFile(this.getHtmlFile());
			}

			return mArticleHtmlStr;
		}

		public String getArticleText()
		{
			if (mArticleText != null) return mArticleText;
			// Content of the element with class "text", with soft-hyphen entities removed and
			// whitespace trimmed.
			mArticleText = TextUtils.extractHtmlTagClassContent(getArticleHtmlStr(), "text");
			if (mArticleText == null) return null;
			mArticleText = mArticleText.replace("&shy;", "");
			mArticleText = mArticleText.trim();
			return mArticleText;
		}

		public String getArticleTitle()
		{
			if (mArticleTitle != null) return mArticleTitle;
			mArticleTitle = TextUtils.extractHtmlTagClassContent(getArticleHtmlStr(), "title");
			if (mArticleTitle == null) return null;
			mArticleTitle = mArticleTitle.replace("&shy;", "");
			mArticleTitle = mArticleTitle.trim();
			return mArticleTitle;
		}

		public String getArticleVorspann()
		{
			if (mArticleVorspann != null) return mArticleVorspann;
			mArticleVorspann = TextUtils.extractHtmlTagClassContent(getArticleHtmlStr(), "vorspann");
			if (mArticleVorspann == null) return null;
			mArticleVorspann = mArticleVorspann.replace("&shy;", "");
			mArticleVorspann = mArticleVorspann.trim();
			return mArticleVorspann;
		}

		public String getHeadline()
		{
			return headline;
		}

		public File getHtmlFile()
		{
			return mArticleHtmlFile;
		}

		public String getId()
		{
			return id;
		}

		public String getKicker()
		{
			return kicker;
		}

		public RHPHtmlPage getPage()
		{
			return RHPHtmlPage.this;
		}

		public String getPath()
		{
			return path;
		}

		/**
		 * Any of the three extracted parts may be null. Null and empty parts are
		 * skipped, and the parts present are joined by newlines.
		 */
		public String getSpeechTextData()
		{
			// Built once, and an empty result is cached too because "" is non-null.
			if (mSpeechText == null)
			{
				mSpeechText = "";
				String tmp = getArticleTitle();
				if (tmp != null && tmp.length() > 0) mSpeechText += tmp;
				tmp = getArticleVorspann();
				if (tmp != null && tmp.length() > 0) mSpeechText += "\n" + tmp;
				tmp = getArticleText();
				if (tmp != null && tmp.length() > 0) mSpeechText += "\n" + tmp;

				// Tags are stripped only after the parts are joined.
				mSpeechText = TextUtils.removeHtmlTags(mSpeechText);
			}
			return mSpeechText;
		}

		/**
		 * Returns the second-to-last path segment, e.g. "a/123/index.html" gives "123". A path
		 * with a single segment throws an index exception, which is caught and yields null.
		 */
		public String getTTSId()
		{
			String ttid = null;
			try
			{
				if (this.path != null && !this.path.isEmpty())
				{
					String[] parts = this.path.split("/");
					ttid = parts[parts.length - 2];
				}
			}
			catch (Exception ex) {}

			return ttid;
		}

		@Override
		public long getUniqueId()
		{
			// The page index goes into bits 16 and up and the article index into the low 16 bits:
			// page 2, article 5 gives 0x20005.
			return ((long) mPageIdx << 16) | mIdx;
		}

		public String getUri()
		{
			return mArticleFileUri;
		}

		@Override
		public int getItemViewType()
		{
			return R.layout.html_inhalt_article_item;
		}
	}
}
