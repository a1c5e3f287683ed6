/*
 * Presents a directory of per-page PDF files as one document through PdfLib. load reads the page
 * map from the directory to size each raw page and builds a four-entry LRU cache. getPdfLibForPage
 * then opens a PDFCore for a single page file on demand, keeps every core it creates in a
 * SparseArray, and closes cores the cache evicts. A page file counts only if it exists on disk
 * and, once updateSingleFilesAvailabilityMap has supplied a map, only if that map marks it. load
 * must run before getPdfLibForPage, because the cache is created there.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.io.File;
import java.util.List;

public class PPDCore implements PdfLib {

	private PPDPagesMap pagesMap;
    
    private PdfRawPage[] pages;
    private String pdfFilePath;
    private File pdfDir;

    private SparseArray<PDFCore> singleFileCores =  new SparseArray<PDFCore>();
    private boolean[] pageAvailability;
    
    /**
     * Maps a zero-based raw index to the PageNumber read from the map, or -1 when the index is
     * outside the map; pagesMap must already be loaded.
     */
    public int getPPDPageNo(int rawPageNo){
    	if(rawPageNo >= 0 && rawPageNo < pagesMap.getPageCount()){
    		PPDPagesMap.PPDPage page = pagesMap.getPageAt(rawPageNo);
    		if(page != null){
    			return page.getPageNo();
    		}
    	}
    	return -1;
    }
    
    @Override
	public PdfRawPage[] getAllPages() {
		return pages;
	}
	@Override
	public boolean isSearchAvailable() {
		return false;
	}

	@Override
	public PdfRawPage getPage(int rawPageNO) {
		// Returns null before load and after a synchronous close; otherwise the index is not
		// range-checked here.
		return pages == null ? null : pages[rawPageNO];
	}
    
    private String singleFileNameFormat;
    private int hintCursor = 0;
    private int[] hintPages = new int[]{-1, -1, -1};
    private int pageCount;

	/**
	 * Reads nothing yet: a directory named "issue" only sets the pattern that yields
	 * "issue.1.pdf", "issue.2.pdf" and so on.
	 */
	public PPDCore(File src) throws Exception {
		this.pdfDir = src;
		
		pdfFilePath = src.getAbsolutePath();
		singleFileNameFormat = pdfDir.getName() + ".%d.pdf";
	}
	
	@Override
	public void closeFile(boolean async) {
		// Both closes release the per-page cores; only a synchronous close drops the page state.
		synchronized(this){
			// coreCache stays null until load gets far enough to create it.
			if(coreCache != null){
				coreCache.evictAll();
			}
			singleFileCores.clear();
		}
		if(async){
			return;
		}
    	
    	pages = null;
    	pdfFilePath = null;
    	// -1 marks the document as closed for getPageCount.
    	pageCount = -1;
    }

	@Override
	public int getPageCount() {
		return pageCount;
	}
	
	@Override
	public File getPdfDir() {
		return pdfDir;
	}

	@Override
	public String getPdfFilePath() {
		return pdfFilePath;
	}

	public synchronized PdfLib getPdfLibForPage(int rawPageNo) {
		// touch the hinted pages so the cache keeps them as recently used
		for(int i=0;i<hintPages.length;i++){
			// Unfilled hint slots hold -1, and a lookup of a missing key leaves the cache
			// unchanged.
			coreCache.get(hintPages[i]);
		}
		
		PDFCore retVal = coreCache.get(rawPageNo);
		if(retVal != null){
			return retVal;
		}
			
		// A core evicted and closed by the cache stays in this array, so the next request reuses
		// it and calls load on it again instead of constructing a new one.
		retVal = singleFileCores.get(rawPageNo);
		if(retVal == null){
			try{
				File singleFile = getSingleFile(rawPageNo);
				if(singleFile == null){
					// page file not available yet
					return null;
				}
				
				retVal = new PDFCore(this, singleFile, 16);
				singleFileCores.put(rawPageNo, retVal);
			} catch(Throwable t){
				// Any failure while creating the core is reported as an unavailable page.
				retVal = null;
			}
		}
		
		if(retVal == null){
			return null;
		}
		
		// Putting the core in the cache before load can evict, and so close, another core; a
		// failed load is undone below.
		coreCache.put(rawPageNo, retVal);
		if(retVal.load()){
			return retVal;
		} else{
			// Closing first and then removing avoids a second close, because removal reports
			// evicted as false to entryRemoved.
			retVal.closeFile(false);
			coreCache.remove(rawPageNo);
			return null;
		}
	}
	
	public synchronized File getSingleFile(int rawPageNo){
		// Until an availability map arrives, only the file's existence decides.
		if(pageAvailability != null && !pageAvailability[rawPageNo]){
			return null;
		}
		
		File retVal =  new File(pdfDir, String.format(singleFileNameFormat, rawPageNo + 1)); //file names use 1-based page numbers
		return retVal.exists() ? retVal : null;
	}
	
	public boolean isPageReady(int rawPageNo) {
		if(pageAvailability == null){
			return false;
		}
		
		// Unlike getSingleFile, this reports false until a map is supplied and for out-of-range
		// indices, and it never looks at the file.
		return (rawPageNo < 0 || rawPageNo >= pageAvailability.length) ? false : pageAvailability[rawPageNo];
	}

	private LruCache<Integer, PDFCore> coreCache;
	@Override
	public boolean load() {
			try {
				pagesMap = new PPDPagesMap(pdfDir);
				if(pagesMap == null){
					return false;
				}
				
				pageCount = pagesMap.getPageCount(); 
				if(pageCount <= 0){
					return false;
				}
				
				pages = new PdfRawPage[pageCount];
				PPDPagesMap.PPDPage tmpPage;
				for(int i=0;i<pageCount;i++){
					tmpPage =  pagesMap.getPageAt(i);
					// Each raw page takes its size from the map's box, e.g. Box "{0, 0, 595, 842}"
					// gives 595 by 842.
					pages[i] = new PdfRawPage(this, i, tmpPage.getBox().width(), tmpPage.getBox().height());
				}
				
				// Capacity 4 counts entries, since each entry has the default size of one.
				coreCache = new LruCache<Integer, PDFCore>(4){
					
					@Override
					protected void entryRemoved(boolean evicted,
							Integer key, PDFCore oldValue,
							PDFCore newValue) {
						// Only evictions close the core; explicit removals leave closing to the
						// caller, as getPdfLibForPage does.
						if(evicted){
							oldValue.closeFile(false);
						}
					}
				};
				
				return true;
			} catch (Throwable t) {
				// Any read or parse failure returns false, possibly leaving pagesMap, pageCount or
				// pages already set.
				return false;
			}
		
	}

	@Override
	public boolean render(int rawPageNo, Bitmap bitmap, int pageWidth,
			int pageHeight, int patchX, int patchY, int patchWidth,
			int patchHeight) {
		// Always throws; this class does no drawing of its own.
		throw new IllegalStateException("should not ever get in here..");
	}

	@Override
	public void selectPageHint(int rawPageNo) {
		// hintPages is a three-slot ring: a page already present is ignored, otherwise it
		// overwrites the slot at the cursor, e.g. hints {3,4,5} with cursor 0 become {6,4,5} with
		// cursor 1 after hinting 6.
		boolean hp = false;
		for(int i=0;i<hintPages.length;i++){
			if(hintPages[i] == rawPageNo){
				hp = true;
				break;
			}
		}
		
		if(!hp){
			hintPages[hintCursor] = rawPageNo;
			hintCursor = (hintCursor + 1) % (hintPages.length);
		}
	}

	/**
	 * The map is allocated at the first call's length and reused, so later calls are expected to
	 * pass the same length.
	 */
	public synchronized void updateSingleFilesAvailabilityMap(boolean[] isAvailable) {
		if(pageAvailability == null){
			pageAvailability = new boolean[isAvailable.length];
		}
		
		System.arraycopy(isAvailable, 0, pageAvailability, 0, isAvailable.length);
	}

	@Override
	public void cancel() {
		
	}

	@Override
	public List<PdfTextSearchResult> scanPage(int index, String queryText) {
		return null;
	}

	@Override
	public PdfTextSearchTask searchText(String queryTxt,
			PdfTextSearchListener listener) {
		return null;
	}
}
