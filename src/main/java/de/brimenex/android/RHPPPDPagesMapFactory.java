/*
 * Supplies a page map for a directory: the parent factory's map is used when it finds one, and
 * otherwise the map is built from the directory's content.xml index. The index root's version,
 * date and id attributes are copied onto the factory, so each HTML load overwrites them. Every
 * page element becomes an HtmlPageEntry at its document-order position, and the page's article
 * paths become files resolved against the same directory. Before a page is treated as ready,
 * verifyAndPreparePage checks that these files exist.
 */
package de.brimenex.android;

import com.obnomex.pdf.PdfPPDPagesMapFactory;
import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RHPPPDPagesMapFactory extends PdfPPDPagesMapFactory
{
    protected String mVersion, mDate, mId;

    /**
     * A Throwable from building the HTML map, such as a missing content.xml or a parse failure, is
     * printed and turned into null, so callers get null both when neither format applies and when
     * the index is broken.
     */
    @Override public PPDPagesMap loadPagesMap(File pdfDir)
    {
        PPDPagesMap pagesMap = super.loadPagesMap(pdfDir);
        if(pagesMap != null) { return pagesMap;} //in case of pdf pagesMap being there, return default map
        try {return new RHPHtmlPPDPagesMap(pdfDir);} catch (Throwable e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inner class so the constructor can write the parsed root attributes onto the enclosing
     * factory instance.
     */
    protected class RHPHtmlPPDPagesMap extends PPDPagesMap
    {
        public RHPHtmlPPDPagesMap(File pdfDir) throws Exception
        {
            super();
            mPdfDir = pdfDir;
            String dirName = pdfDir.getName();

            File contentIndex = new File(mPdfDir, "content.xml");
            // Fails early so the absence of an index surfaces as an exception that loadPagesMap
            // catches.
            if(!contentIndex.exists())
            {
                throw new IllegalArgumentException("RHPHtmlPPDPagesMap: tocXmlFile("+contentIndex.getAbsolutePath()+") does not exist");
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();

            Document doc = docBuilder.parse(new FileInputStream(contentIndex));
            Element docElement = doc.getDocumentElement();

            RHPPPDPagesMapFactory.this.mVersion = docElement.getAttribute("version");
            RHPPPDPagesMapFactory.this.mDate = docElement.getAttribute("date");
            RHPPPDPagesMapFactory.this.mId = docElement.getAttribute("id");

            //level1
            NodeList pages = docElement.getElementsByTagName("page");
            mPageCount = pages.getLength();

            // Both arrays are sized to the page count and indexed by the loop position, which is
            // also each entry's raw index.
            mPagesAvailable = new boolean[mPageCount];
            mPages = new PPDPage[mPageCount];

            for(int ix=0 ; ix<pages.getLength() ; ix++)
            {
                Element pageEl = (Element) pages.item(ix);

                String pageNr = pageEl.getAttribute("nr");
                String pageTitle = pageEl.getAttribute("title");
                String layoutType = pageEl.getAttribute("type");
                String pagePath = pageEl.getAttribute("path");

                HtmlPageEntry pageEntry = new HtmlPageEntry(ix, pagePath);
                mPages[ix] = pageEntry;

                // This also matches article elements at any depth under this page.
                NodeList articles = pageEl.getElementsByTagName("article");
                for(int j=0 ; j<articles.getLength() ; j++)
                {
                    Element articleEl = (Element) articles.item(j);
                    if(articleEl != null)
                    {
                        String articlePath = articleEl.getAttribute("path");
                        // getAttribute gives an empty string for a missing attribute, so articles
                        // without a path are skipped rather than resolved to the directory itself.
                        if(articlePath!=null && articlePath.length()>0)
                            pageEntry.articleFiles.add(new File(mPdfDir, articlePath));
                    }
                }
            }
        }

        /**
         * The constructor passes the raw index and that index plus one to the parent, so the third
         * page passes 2 and 3.
         */
        class HtmlPageEntry extends PPDPage
        {
            File pageFile;
            List<File> articleFiles = new ArrayList<File>();

            protected HtmlPageEntry(int aRawPageIdx, String aRelPath)
            {
                super(aRawPageIdx, aRawPageIdx +1);
                pageFile = new File(mPdfDir, aRelPath);
            }

            /**
             * Reports readiness and records it in the shared availability array at this page's raw
             * index.
             */
            @Override public boolean verifyAndPreparePage()
            {
                // A path containing "http:" or "https:" is taken as remote and marked ready
                // without checking any file.
                if( pageFile.getAbsolutePath().contains("http:") || pageFile.getAbsolutePath().contains("https:") ) {
                    mPdfDataReady = true;
                    mPagesAvailable[mRawPageIdx] = mPdfDataReady;
                    return true;
                }
                else if(pageFile.exists())
                {
                    // The page is ready only if its own file and every listed article file exist;
                    // one missing article leaves it unmarked.
                    for (File articleFile : articleFiles)
                    {
                        if (!articleFile.exists())//there is an article file missing: fail ["all or nothing" rule]
                            return false;
                    }
                    mPdfDataReady = true;
                    mPagesAvailable[mRawPageIdx] = mPdfDataReady;

                    return true;//since all article files are there, page is ready.
                }else
                {
                    return false;
                }
            }
        }
    }
}
