package com.obnomex.p4p.bookmarks;

import android.app.Dialog;
import android.os.AsyncTask;

import java.util.Collection;
import java.util.Vector;

/**
 * Asynchronously removes and deletes a list of bookmarks. shows a dialog while doing this, if one is given.
 *  
 * @see BookmarksDeleteTaskListener
 */
public class BookmarksDeleteTask extends AsyncTask<Void, Void, Void> {

	/**
	 * An interface that allows you to listen to a BookmarksDeleteTask's events
	 */
	public interface BookmarksDeleteTaskListener{
		public void deleteTaskStarted(BookmarksDeleteTask task);
		public void deleteTaskFinished(BookmarksDeleteTask task);
	}
	
	private BookmarksDeleteTaskListener listener = null;
	private Dialog dialog = null;
	
	private Vector<Bookmark> bookmarks;

	/**
	 * 
	 * @param bookmarks collection of bookmarks to delete
	 */
	public BookmarksDeleteTask(Collection<Bookmark> bookmarks, Dialog dialogToShow){
		// With this constructor no listener is set, so only the dialog signals progress.
		dialog = dialogToShow;
		// Copied so that later changes to the caller's collection do not affect the task.
		this.bookmarks = new Vector<Bookmark>(bookmarks);
	}
	
	/**
	 * 
	 * @param bookmarks
	 * @param listenerForEvents listener that will be called when this task has removed the given bookmarks from the 
	 * list of active bookmarks
	 */
	public BookmarksDeleteTask(Collection<Bookmark> bookmarks, BookmarksDeleteTaskListener listenerForEvents){
		// With this constructor no dialog is set.
		listener = listenerForEvents;
		this.bookmarks = new Vector<Bookmark>(bookmarks);
	}
	
	@Override
	protected void onPreExecute(){

		if(dialog != null){
			dialog.show();
		}
		
		if(listener != null){
			listener.deleteTaskStarted(BookmarksDeleteTask.this);
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		for(int i=0; i<bookmarks.size(); i++){
			try{
				Bookmark b = bookmarks.get(i);
				BookmarksManager.get().removeBookmark(b);
				BookmarksManager.get().removeBookmarkFromList(b);
			}catch(Throwable t){}
		}
		BookmarksManager.get().save();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result){
		if(dialog != null){
			dialog.dismiss();
		}
		
		if(listener != null){
			listener.deleteTaskFinished(BookmarksDeleteTask.this);
		}
	}
}
