/*
 * Opens an issue's HTML edition from a root directory and its table-of-contents XML, and serves it
 * to the reader activity. performLoadingHtmlIssue parses the toc into pages with their articles,
 * then builds the pager adapter and search provider from that list. It also turns every article
 * into an audio item and hands the item list to the media browser service through an
 * UPDATE_DOCUMENT intent. The page list is state that getAudioContentResolver, registerReceiver
 * and the search provider read, so loading must come before them. registerReceiver and
 * unregisterReceiver attach and detach the audio broadcast receiver, and release detaches it and
 * clears the adapter cache.
 */
package de.brimenex.android;

import android.content.Intent;
import android.content.IntentFilter;

import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItemContentResolver;
import com.obnomex.audio.content.P4PMediaBrowserService;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlPagerAdapter;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.search.HtmlSearchProvider;
import com.obnomex.util.TextUtils;

import de.brimenex.android.audio.P4PHtmlAudioContentReceiver;
import de.brimenex.android.audio.RHPMediaBrowserService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RHPHtmlInterface extends HtmlInterface
{
	public static final String EV_ITEM_SELECTED = "htmlReaderItemSelected";

	/**
	 * Set to true after the receiver is registered, and set to false before it is unregistered.
	 */
	protected boolean mContentReceiverRegistered = false;
	/**
	 * Built lazily by getAudioContentResolver and kept until reloadAudioContent drops it.
	 */
	private P4PAudioItemContentResolver audioContentResolver = null;

	protected File mHtmlRootDirFile;
	protected File mTocXmlFile;
	protected String mVersion;
	protected String mDate;
	protected String mId;
	/**
	 * Null until performLoadingHtmlIssue runs; getAudioContentResolver iterates it without a null
	 * check, so it must be loaded first.
	 */
	protected List<RHPHtmlPage> mPages;
	protected HtmlPagerAdapter mMainAdapter;
	protected RHPHtmlSearchProvider mSearchProvider;

	/**
	 * Set only when the activity implements the content-received callback; otherwise both receiver
	 * methods do nothing.
	 */
	protected P4PHtmlAudioContentReceiver mAudioContentReceiver;

	public RHPHtmlInterface(HtmlReaderActivity hra, String htmlRootDir, String tocXmlFileName)
	{
		super(hra);

		mHtmlRootDirFile = new File(htmlRootDir);
		mTocXmlFile = new File(mHtmlRootDirFile, tocXmlFileName);
		// The root must be a directory and the toc file must exist, or construction fails with
		// IllegalArgumentException before any loading starts.
		if (!mHtmlRootDirFile.isDirectory()) throw new IllegalArgumentException("Not valid path to HtmlRootDir(" + mHtmlRootDirFile.getAbsolutePath() + ")");
		if (!mTocXmlFile.exists()) throw new IllegalArgumentException("tocXmlFile(" + mTocXmlFile.getAbsolutePath() + ") does not exist");

		if (getHtmlReaderActivity() instanceof P4PAudioContentReceiver.P4PAudioContentReceived)
			this.mAudioContentReceiver = new P4PHtmlAudioContentReceiver((P4PAudioContentReceiver.P4PAudioContentReceived) getHtmlReaderActivity(), this);
	}

	/**
	 * Builds the resolver once, with one item per article in page order and then article order.
	 * Each item is tagged with its page title as the section.
	 */
	public P4PAudioItemContentResolver getAudioContentResolver()
	{
		if (this.audioContentResolver == null)
		{
			List<P4PAudioItemContentResolver.P4PAudioItemContent> items = new ArrayList<P4PAudioItemContentResolver.P4PAudioItemContent>();

			String pageSection = null;
			String kicker = null;
			String headline = null;
			String content = null;
			String ttsid = null;
			for (RHPHtmlPage page : this.mPages)
			{
				pageSection = page.getTitle();
				for (RHPHtmlPage.RHPHtmlArticle article : page.getArticles())
				{
					ttsid = article.getTTSId();

					kicker = article.getKicker();
					// If the toc gives no kicker, the tag-stripped vorspann from the article HTML
					// is used instead.
					if (kicker == null || kicker.length() == 0) kicker = TextUtils.removeHtmlTags(article.getArticleVorspann());
					if (kicker != null) kicker = kicker.trim();

					headline = article.getHeadline();
					if (headline == null || headline.length() == 0) headline = TextUtils.removeHtmlTags(article.getArticleTitle());
					if (headline == null || headline.length() == 0) headline = TextUtils.removeHtmlTags(article.getArticleHeadline());
					// Last resort: the kicker, or failing that the vorspann, becomes the headline
					// and the kicker is cleared so the same text is not used twice. Example: with
					// no toc headline, no title or headline in the HTML, and toc kicker "Sport",
					// the headline is "Sport" and the kicker is null.
					if (headline == null || headline.length() == 0) {
						headline = article.getKicker();
						if (headline == null || headline.length() == 0) headline = TextUtils.removeHtmlTags(article.getArticleVorspann());
						kicker = null;
					}

					if (null != headline) headline = headline.trim();

					content = TextUtils.removeHtmlTags(article.getArticleText());
					if (null != content) content = content.trim();

					items.add(new P4PAudioItemContentResolver.P4PAudioItemContent(ttsid, headline, kicker, content, pageSection, null));
				}
			}

			// The resolver id is "html_" followed by the issue id, so issue 42 gives "html_42".
			this.audioContentResolver = new P4PAudioItemContentResolver(items, "html_" + this.getIssueId());
		}

		return this.audioContentResolver;
	}

	public int getIssueId()
	{
		return this.getHtmlReaderActivity().getIssueId();
	}

	@Override
	public HtmlPagerAdapter getMainAdapter()
	{
		return mMainAdapter;
	}

	public List<RHPHtmlPage> getPages()
	{
		return mPages;
	}

	@Override
	public HtmlSearchProvider getSearchProvider()
	{
		return mSearchProvider;
	}

	@Override
	public boolean performLoadingHtmlIssue()
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed toc, where the parser supports it
			try
			{
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException pce) {}
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new FileInputStream(mTocXmlFile));
			Element rootElement = document.getDocumentElement();

			// Under DOM rules a missing attribute reads as an empty string, not null.
			mVersion = rootElement.getAttribute("version");
			mDate = rootElement.getAttribute("date");
			mId = rootElement.getAttribute("id");

			mPages = new ArrayList<RHPHtmlPage>();

			// Collects every page element below the root in document order, at any depth.
			NodeList pages = rootElement.getElementsByTagName("page");
			int pageNum = pages.getLength();

			// In preview mode the activity's preview limit caps the toc's page count; a limit of 0
			// shows every page of the preview issue.
			if (getHtmlReaderActivity().isHtmlPreviewMode() && getHtmlReaderActivity().getHtmlMaxPreviewPages() > 0)
			{
				// Example: a toc with 10 pages and a preview limit of 3 loads only pages 0 to 2.
				pageNum = Math.min(pageNum, getHtmlReaderActivity().getHtmlMaxPreviewPages());
			}

			for (int pageIdx = 0; pageIdx < pageNum; pageIdx++)
			{
				Element pageElement = ((Element) pages.item(pageIdx));
				String nr = pageElement.getAttribute("nr");
				String title = pageElement.getAttribute("title");
				String type = pageElement.getAttribute("type");
				String path = pageElement.getAttribute("path");

				RHPHtmlPage page = null;
				// The title is upper-cased with the default locale, and any title containing
				// ANZEIGE becomes an ad page carrying four extra ad attributes.
				if (title != null && title.toUpperCase(Locale.getDefault()).contains("ANZEIGE"))
				{
					String ad_name = pageElement.getAttribute("ad_name");
					String ad_ressort = pageElement.getAttribute("ad_ressort");
					String ad_edition = pageElement.getAttribute("ad_edition");
					String ad_version = pageElement.getAttribute("ad_version");
					page = new RHPHtmlAdPage(mHtmlRootDirFile, pageIdx, nr, title, type, path, ad_name, ad_ressort, ad_edition, ad_version);
				} else
				{
					page = new RHPHtmlPage(mHtmlRootDirFile, pageIdx, nr, title, type, path);
				}

				{
					// An external page whose path contains "weekli" is placed in the list as an
					// overview page instead of the page object built above. The overview page
					// keeps the same index and attributes.
					if (page.isExternal() && page.getPath().contains("weekli"))
					{
						mPages.add(new RHPHtmlProspekteOverviewPage(pageIdx, nr, title, type, path));
					}
					else { mPages.add(page); }
				}

				// Articles are searched only below this page element, and their indices restart at
				// 0 for each page.
				NodeList articleNodes = pageElement.getElementsByTagName("article");
				int articleNum = articleNodes.getLength();

				for (int articleIdx = 0; articleIdx < articleNum; articleIdx++)
				{
					Element articleElm = ((Element) articleNodes.item(articleIdx));
					if (articleElm != null)
					{
						String artId = articleElm.getAttribute("id");
						String artKicker = articleElm.getAttribute("kicker");
						String artHeadline = articleElm.getAttribute("headline");
						String artPath = articleElm.getAttribute("path");

						page.addArticle(artId, artKicker, artHeadline, artPath);
					}
				}
			}

			// The adapter and search provider are created after the loop so they see the complete
			// page list.
			mMainAdapter = new RHPPageAdapter(this, mPages);
			mSearchProvider = new RHPHtmlSearchProvider(this);

			// The resolver is registered with the service first, so the id sent in the intent
			// already refers to it. unloadPlayer is set only on this initial load.
			String resolverID = P4PMediaBrowserService.loadContentResolver(this.getAudioContentResolver());
			Intent i = new Intent(this.getHtmlReaderActivity(), RHPMediaBrowserService.class)
					.setAction("de.brimenex.android.p4pmediabrowser.action.UPDATE_DOCUMENT")
					.putExtra("documentId", this.getIssueId())
					.putExtra("unloadPlayer", true)
					.putExtra("contentResolverId", resolverID);
			this.getHtmlReaderActivity().startService(i);

			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Synchronized together with unregisterReceiver. Listens for the CONTENT_RECEIVED broadcast,
	 * and if pages are already loaded it asks the service for the items of this issue. Any failure
	 * is swallowed.
	 */
	public synchronized void registerReceiver()
	{
		if (this.mAudioContentReceiver != null)
		{
			try
			{
				this.getHtmlReaderActivity().registerReceiver(this.mAudioContentReceiver, new IntentFilter("de.brimenex.android.p4paudio.CONTENT_RECEIVED"));
				this.mContentReceiverRegistered = true;

				if (this.mPages != null)
				{
					Intent iAudio = new Intent(this.getHtmlReaderActivity(), RHPMediaBrowserService.class)
							.setAction("de.brimenex.android.p4pmediabrowser.action.GET_ITEMS")
							.putExtra("documentId", this.getIssueId());
					this.getHtmlReaderActivity().startService(iAudio);
				}
			}
			catch (Throwable t) {}
		}
	}

	@Override
	public void release()
	{
		// The receiver is detached before the adapter cache is destroyed, and an exception from
		// the cache does not undo the unregistration.
		unregisterReceiver();

		try
		{
			if (mMainAdapter != null) mMainAdapter.destroyCache();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Unregisters the old resolver from the service and clears the field, so
	 * getAudioContentResolver rebuilds the items from the current pages. It then sends an
	 * UPDATE_DOCUMENT without unloadPlayer.
	 */
	public void reloadAudioContent()
	{
		if (null != this.audioContentResolver)
		{
			P4PMediaBrowserService.unloadContentResolver(this.audioContentResolver);
			this.audioContentResolver = null;
		}

		String resolverID = P4PMediaBrowserService.loadContentResolver(this.getAudioContentResolver());
		Intent i = new Intent(this.getHtmlReaderActivity(), RHPMediaBrowserService.class)
				.setAction("de.brimenex.android.p4pmediabrowser.action.UPDATE_DOCUMENT")
				.putExtra("documentId", this.getIssueId())
				.putExtra("contentResolverId", resolverID);
		this.getHtmlReaderActivity().startService(i);
	}

	public synchronized void unregisterReceiver()
	{
		if (this.mAudioContentReceiver != null)
		{
			try
			{
				// The flag is cleared before unregistering, so it stays false even if
				// unregistering throws.
				this.mContentReceiverRegistered = false;
				this.getHtmlReaderActivity().unregisterReceiver(this.mAudioContentReceiver);
			}
			catch (Throwable t) {}
		}
	}
}
