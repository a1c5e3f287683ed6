package com.obnomex.p4p.pdfmedia;

import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Processes the given template HTML file with the content of a {@link PdfArticleJsonHtmlContentProvider} and fills the template blocks that were found
 */
public class PdfArticleJsonHtmlLoader {
	
	/**
	 * Template file in the template dir, used when no index.html is found there
	 */

	public final static String TEMPLATE_FILE_NAME="template.html";
	  /**
	     * Preferred template file in the template dir
	     */
	public final static String TEMPLATE_FILE_NAME_INDEX = "index.html";
	
	/**
	 * Keys cannot contain <, >, { or }, so a match never spans a tag or nested braces.
	 */
	public final static String TEMPLATE_PARAM_REGEX="\\{\\{[^<>{}]*\\}\\}"; //matches all text between {{ and }} (e.g. {{key}} should match)

	protected Pattern mBlockPattern=null;
	
	public final static String TEMPLATE_PARAM_BLOCK_REGEX="\\{\\{%1$s\\}\\}"; // matches one specific {{key}}, the key is inserted via String.format

	/**
	 * Placeholder used in the template for images
	 */
	public final static String TEMPLATE_IMAGE="{{image}}"; 

	/**
	 * Replaces the closing tag, so the style block lands just before it and the result still ends
	 * in </html>.
	 */
	public final static String TEMPLATE_FONT_SIZE="<style type='text/css'>body { font-size:%1$s; }</style></html>";
	/**
	 * Regex used to remove '<img src="{{image}}"/>'
	 */
	public final static String TEMPLATE_IMAGE_P_REGEX="<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?"; //remove '<img .* src="{{image}}\" .*(>.*</img>)?''

	protected File mPdfMediaDir;
	protected String mPathToPdfMediaDir;
	
	protected String mImgTemplateHtml;

	protected File mTemplateFile;
	protected String mTemplateHtml;

	protected List<TemplateBlock> mTemplateHtmlBlocks;

	protected File mTemplateDir;

	protected String mPathToTemplate;
	protected int mCurrFontSize=0;

	protected HashMap<Object, Article> mArticlesCache=null;
	protected String[] mFontSizes;

	/**
	 * Used for custom content of keys for which the content provider returns no content
	 */
	private HashMap<String, String> customTagMap = null;
	
	public PdfArticleJsonHtmlLoader(File pdfTemplateDir,File pdfMediaDir,String[] fontSizes, int currFontSize){
		mArticlesCache = new HashMap<Object, PdfArticleJsonHtmlLoader.Article>();
		
		mTemplateDir = pdfTemplateDir;
	
		mPathToTemplate = new StringBuilder("file://").append(mTemplateDir.getAbsolutePath()).append("/").toString();
		
		mTemplateFile = new File(mTemplateDir,TEMPLATE_FILE_NAME_INDEX);

		if (!mTemplateFile.exists()) {

			mTemplateFile = new File(mTemplateDir, TEMPLATE_FILE_NAME);
		}

		mPdfMediaDir = pdfMediaDir;
		mPathToPdfMediaDir = new StringBuilder("file://").append(mPdfMediaDir.getAbsolutePath()).append("/").toString();
		
		mFontSizes = fontSizes;
		mCurrFontSize = currFontSize;
		
		mTemplateHtml = TextUtils.loadTextFile(mTemplateFile);
		// mPathToTemplate already ends with "/", so the slash after the placeholder is consumed
		// too.
		mTemplateHtml=mTemplateHtml.replace("{{AV_TEMPLATE_BASE_URL}}/", mPathToTemplate);
		// Blocks are taken once here; setTemplateHtml changes the HTML new Articles start from but
		// not this list.
		mTemplateHtmlBlocks = extractBlocks(mTemplateHtml);

		mImgTemplateHtml = "<img style=\"width: 100%%;max-height: 100%%\" src=\"%1$s\"/>";
		
	}
	
	public List<TemplateBlock> extractBlocks(String htmlWithTemplateTags){
		if(mBlockPattern==null)mBlockPattern = Pattern.compile(TEMPLATE_PARAM_REGEX);
		
		Matcher matcher = mBlockPattern.matcher(htmlWithTemplateTags);
		
		ArrayList<TemplateBlock> blocks=new ArrayList<TemplateBlock>();
		while (matcher.find()){
			blocks.add(new TemplateBlock(matcher));
		}
		return blocks;
	}
	
	public Article getCachedArticleByUniqueId(Object id){
		return mArticlesCache.get(id);
	}
	
	public File getPdfMediaDir(){
		return mPdfMediaDir;
	}
	public String getTemplateHtml() {
		return mTemplateHtml;
	}
	
	public Article loadToWebView(PdfArticleJsonHtmlContentProvider providerForId, WebView webView, int fontSize){
		Article article =null;
		try {
			// A cached Article is reused as built; only its font size is reapplied.
			article = mArticlesCache.get(providerForId.getUniqueKey());
			if(article==null){
				article = new Article(providerForId);
				mArticlesCache.put(providerForId.getUniqueKey(), article);
			}
			
			article.setFontSize(fontSize);
	
			String imgTemplateDir = mPathToTemplate;
			if(!PdfArticleViewActivity.USE_HTML_TEMPLATE_DIR_AS_BASE_URL){
				imgTemplateDir= mPathToPdfMediaDir;	
			}
			// Without a WebView the Article is still built, cached and returned.
			if(webView!=null){
				webView.loadDataWithBaseURL(
						imgTemplateDir
						,article.mHtmlWithFontSize, "text/html", "utf-8", null);
			}
		} catch (Throwable t) {return null;}

		return article;
	}
	
	class TemplateBlock{
		String jsonKey; //e.g. "title"
		String htmlKey; //e.g. "{{title}}"
		String htmlBlockRegex; 
		
		TemplateBlock(Matcher m){
			htmlKey = m.toMatchResult().group(); //e.g. "{{title}}"
			// Strips the two braces on each side: "{{title}}" gives "title".
			jsonKey = htmlKey.substring(2,htmlKey.length()-2); //e.g. "title"
			htmlBlockRegex = String.format(TEMPLATE_PARAM_BLOCK_REGEX,jsonKey);
		}
		@Override
		public String toString() {
			return "Block ["+"jsonKey=" + jsonKey
					+ ", htmlKey=" + htmlKey
					+ ", htmlBlockRegex=" + htmlBlockRegex + "]";
		}

	}
	
	public class Article{
		
		protected String mHtml;
		protected int mFontSizeUsed=-1;
		protected String mHtmlWithFontSize;
		
		public Article(PdfArticleJsonHtmlContentProvider providerForId) {
			mHtml=mTemplateHtml;
			for(int i=0;i<mTemplateHtmlBlocks.size();i++){
				TemplateBlock block = mTemplateHtmlBlocks.get(i);
				String content=providerForId.getContent(block.jsonKey); 
				// Empty content or a missing file removes every img tag whose src is {{image}},
				// not only the first.
				if(block.htmlKey.equals(TEMPLATE_IMAGE)){ //Replace all image content											
					if(content!=null && !content.isEmpty()){
						// URLs and data URIs are used as they are; anything else is a file name
						// relative to the media dir.
						if(content.startsWith("http://")|| content.startsWith("https://")|| content.startsWith("data:image")){ //absolute path
							mHtml = mHtml.replace(block.htmlKey, content);
						}else{
							
							File file = new File(mPdfMediaDir,content);
							if(file.exists()){
								content="file://"+file.getAbsolutePath();
								mHtml=mHtml.replace(block.htmlKey, content);	
							}else{
								//image file missing: remove the image tag
								mHtml = mHtml.replaceAll(TEMPLATE_IMAGE_P_REGEX, "");
							}
						}
		
					}else{
						//Replace the image tag <img src="{{image}}"/> with nothing if there are no content 
						mHtml = mHtml.replaceAll(TEMPLATE_IMAGE_P_REGEX, ""); 
					}
				}else if(content==null){
					// Keys without provider content fall back to the custom map; a key mapped to
					// null, or not in the map, is removed from the HTML.
					if(customTagMap!=null && customTagMap.containsKey(block.jsonKey)){
						mHtml = mHtml.replaceAll(String.format(TEMPLATE_PARAM_BLOCK_REGEX,block.jsonKey), customTagMap.get(block.jsonKey)!=null?customTagMap.get(block.jsonKey):"");
	
					}else
						mHtml = mHtml.replaceAll(block.htmlBlockRegex, "");
				}else mHtml=mHtml.replace(block.htmlKey, content);
			}
			
			setFontSize(mCurrFontSize);
		}
		
		public String getHtml(boolean fontSizeAdjustedHtml){
			if(fontSizeAdjustedHtml)return mHtmlWithFontSize;
			return mHtml;
		}

		/**
		 * fontSize is an index into mFontSizes, not a size; an index outside the array throws,
		 * which loadToWebView turns into a null result. The style block replaces every "</html>",
		 * so a template without one gets no font size.
		 */
		public void setFontSize(int fontSize) {
			
			// Skip rebuilding when this size is already applied to this article.
			if(mFontSizeUsed==fontSize && mHtmlWithFontSize!=null)return;
			//font size changed or not applied yet
			mHtmlWithFontSize = mHtml.replace("</html>", String.format(TEMPLATE_FONT_SIZE, mFontSizes[fontSize]));
			mFontSizeUsed = fontSize;
			// Also becomes the loader's default, so Articles created later start at the last size
			// used.
			mCurrFontSize = fontSize;
		}
	}
	
	/**
	 * Supplies the content for the keys of the template tags
	 */
	public interface PdfArticleJsonHtmlContentProvider{
		public String getContent(String htmlKey);
		
		public Object getUniqueKey();
	}
	
	public void setCustomTagHashMap(HashMap<String, String> tagHashMap){
		customTagMap = tagHashMap;
	}
	
	public void setTemplateHtml(String templateHtml){
		mTemplateHtml = templateHtml;
	}
}
