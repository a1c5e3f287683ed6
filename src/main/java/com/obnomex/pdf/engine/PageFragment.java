/*
 * Base fragment for one pager page that reads its page index from the ARG_POSITION argument and
 * its PdfViewPage from the reader activity. Both are cached after the first successful lookup. The
 * selection, back-press and invalidation hooks do nothing here.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PageFragment extends Fragment {
	public final static String ARG_POSITION = "pageFragmentIdx";
	/**
	 * -2 means the index has not been read yet.
	 */
	private int pageIdx = -2;
	
	public final int getPageFragmentIdx(){
		if(pageIdx == -2){
			try{
				// Any failure, including missing arguments, is swallowed and leaves -2, so the
				// next call tries again.
				pageIdx = getArguments().getInt(ARG_POSITION, -2);
				if(pageIdx == -2){
					throw new IllegalArgumentException("PageFramgent.mIdx == FragmentStatePagerAdapter.POSITION_NONE");
				}
			} catch(Throwable t){};
		}
		return pageIdx;
	}
	
	public PageFragment() {
		super();
		setRetainInstance(false);
	}
	
	public void onSelected(PageFragment activePage){
		
	}
	
	public void onDeselected(PageFragment newPage){
		
	}
	
	// -2 and -1 are the pager's "position none" and "position unchanged" values
	public int getPostion(List<PdfViewPage> touchedPages){
		// Compares against the cached pageIdx, which getViewPage has already filled through
		// getPageFragmentIdx.
		if(getViewPage() == null){
			return -2;
		} else{
			int newIdx = -2;
			for(int i=0;i<touchedPages.size();i++){
				if(touchedPages.get(i) == getViewPage()){
					newIdx = i;
					break;
				}
			}
			
			// With this page at index 2 of touchedPages and pageIdx 2 the result is -1; at index 3
			// it is -2.
			return (newIdx == pageIdx && newIdx != -2) ? -1 : -2; 
		}
	}
	
	
	public boolean onBackPressed(){
		return false;
	}
	
	protected PdfViewPage mViewPage;
	public final PdfViewPage getViewPage(){
		if (null != mViewPage)
			return mViewPage;

		try {
			return mViewPage = PdfReaderActivity.get().getViewPage(getPageFragmentIdx());
		} catch (Throwable e) {
			// A failed lookup stores null, so the next call retries.
			return mViewPage = null;
		}
	}
	
	public void postInvalidate(int delayMS) {
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public String toString() {
		// Printing the fragment triggers the view page lookup.
		return new StringBuilder("Fragment: ")
				.append(getViewPage()).toString();
	}

}
