/*
 * A plain bookmark: the Bookmark constructor parses its file name, saving does nothing, and its
 * type is always '.'.
 */
package com.obnomex.p4p.bookmarks;

import java.io.File;

/**
 * Simple PDF-Bookmark
 *
 */
public class BasicBookmark extends Bookmark {

	
	protected BasicBookmark(File file, BookmarksManager manager) {
		super(file, manager);
	}

	@Override
	public void saveToFile(File dest) throws Exception {
		//no need to do anything
	}



	@Override
	public String getFileName() {
		return mFile.getName();
	}

	@Override
	public char getType() {
		return '.';
	}


}
