package de.brimenex.android.xmlfeatures;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * An article on the Merkzettel. The file holds the article record (Article.save); the name
 * carries issue, page and article id.
 */
public class ArticleBookmark extends Merkzettel {

	private Article mArticle;

	public ArticleBookmark(File file, MerkzettelManager manager) {
		super(file, manager);
	}

	public String getArticleId() {
		return mItemKey;
	}

	/**
	 * The stored article, read once from the file. A file that cannot be read gives an article
	 * without content, built from the file name.
	 */
	public synchronized Article getArticle() {
		if (mArticle == null) {
			Article article = null;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(mFile));
				article = new Article(in);
			} catch (Throwable t) {
				article = null;
			} finally {
				try {
					if (in != null) in.close();
				} catch (Throwable t) {
				}
			}
			// A record that cannot be read, has a negative pdf document id, or belongs to another
			// article than the file name is replaced by one built from the name, so the entry
			// always carries its own article id.
			if (article == null || article.getPdfDocumentId() < 0 || !article.getArticleId().equals(getArticleId())) {
				article = new Article(getArticleId(), getIssueId(), getPageIdx());
			}
			mArticle = article;
		}
		return mArticle;
	}

	@Override
	public void saveToFile(File dest) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(dest));
		try {
			// Writes the article as getArticle gives it, so an unreadable file is saved as the
			// article built from its name.
			getArticle().save(out);
		} finally {
			out.close();
		}
	}
}
