package de.brimenex.android.xmlfeatures;

import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;

import java.io.File;

/**
 * An entry of the Merkzettel (the reading list kept by MerkzettelManager). Its file name, built by
 * MerkzettelManager.genFileName, has five parts: group, issue, date, page (base 36) and the
 * URL-encoded key of the kept item.
 */
public abstract class Merkzettel extends Bookmark {

	protected String mItemKey;

	/**
	 * @throws IllegalArgumentException if the file name does not have the five parts
	 */
	protected Merkzettel(File file, BookmarksManager manager) {
		super(file, manager);
		// The first character of the name is skipped before splitting on "_"; the key is the fifth
		// part, and a name with fewer parts makes parts[4] throw.
		String[] parts = file.getName().substring(1).split("_");
		mItemKey = MerkzettelManager.decodeStringWithFallback(parts[4]);
	}

	/**
	 * All five parts belong to a regular entry; there are no screen cuts on the Merkzettel.
	 */
	@Override
	protected int getFileNameParts() {
		return 5;
	}

	@Override
	protected int getScreenCutFileNameParts() {
		// -1: no file name has the screen-cut layout.
		return -1;
	}

	@Override
	public String getFileName() {
		return mFile.getName();
	}
}
