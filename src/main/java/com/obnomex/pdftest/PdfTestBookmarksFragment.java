/*
 * Shows the user's bookmarks in a grid and either opens the bookmarked PDF page on tap or, in edit
 * mode, collects selected bookmarks for deletion. onCreateView wires the views, the shared
 * progress dialog and a BookmarkEditor, and onResume fills the grid through reload, which builds a
 * fresh BookmarkListAdapter from BookmarksManager data. Each cell's BookmarkViewHolder reads the
 * editor's editing flag and selection set when it binds, so edit-mode changes become visible only
 * after gridView.invalidateViews(). Deletion runs as a BookmarksDeleteTask that uses
 * deleteProgress, and dismissing that dialog calls onDismiss, which reloads the grid.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksDeleteTask;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

/**
 * Bookmarks list view.
 *
 */
public class PdfTestBookmarksFragment extends P4PFragment implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

    /**
     * Latest list from BookmarksManager, replaced on every reload and handed to the new adapter.
     */
    protected List<Bookmark> bookmarks;
    protected GridView gridView;
    /**
     * Format string from resources, applied by each holder to the bookmark's displayed page
     * number.
     */
    protected String pageFormat;
    protected BookmarkListAdapter adapter;
    /**
     * Holds edit-mode state and the selection, which both onItemClick and the view holders
     * consult.
     */
    protected BookmarkEditor editor;
    protected View editButton;
    protected View cancelEditButton;
    protected View confirmEditButton;
    /**
     * Shared with BookmarksDeleteTask; because this fragment is its dismiss listener, closing it
     * reloads the grid.
     */
    protected ProgressDialog deleteProgress;

    /**
     * Formats each bookmark's release date for the issue label in its cell.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        final View v = inflater.inflate(R.layout.pdftest_act_bookmarks, container, false);
        pageFormat = getString(R.string.pdf_singlePageFormat);
        gridView = (GridView) v.findViewById(R.id.archGridView);
        gridView.setOnItemClickListener(this);

        editButton = v.findViewById(R.id.archEditBtn);
        cancelEditButton = v.findViewById(R.id.archEditCancelBtn);
        confirmEditButton = v.findViewById(R.id.archEditConfirmBtn);

        // The editor shows editViews and hides normalViews on entering edit mode, and does the
        // reverse on leaving it.
        final View[] editViews = new View[] {confirmEditButton, cancelEditButton};
        final View[] normalViews = new View[] {editButton};

        // Indeterminate and not cancelable, so the user cannot close it while a deletion is
        // running.
        deleteProgress = new ProgressDialog(getActivity());
        deleteProgress.setIndeterminate(true);
        deleteProgress.setCancelable(false);
        deleteProgress.setMessage(getText(R.string.deleteProgressText));
        deleteProgress.setOnDismissListener(this);

        editor = new BookmarkEditor(editButton, cancelEditButton,
                confirmEditButton, editViews, normalViews, getText(R.string.deleteComfirmText), deleteProgress);

        // Data is loaded here but no adapter is set yet; the grid is filled by reload in onResume.
        final BookmarksManager manager = BookmarksManager.get();
        manager.loadData();
        bookmarks = manager.getAllBookmarks();

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Rebuilds the grid when the delete progress dialog closes, so deleted bookmarks drop out
        // of the list.
        reload(-1);
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        // The tag is the BookmarkViewHolder set in getView, and its bookmark field is the item
        // last bound to this cell.
        final BookmarkViewHolder holder = (BookmarkViewHolder) view.getTag();
        if (editor.isEditing()) {
            editor.toggleSelection(holder.bookmark);
            // Forces every visible cell to rebind so its delete mark reflects the new selection.
            gridView.invalidateViews();
        } else {
            // Looks the bookmark's document up in the app archive by issue id and opens it at the
            // bookmarked page, passing the portrait and landscape zoom flags from the document
            // group's properties.
            final int issueId = holder.bookmark.getIssueId();
            final PdfDocument pdf = App.get().archive().getDocument(issueId);
            final PdfTestActivity act = (PdfTestActivity) getActivity();
            act.openPdf(pdf, holder.bookmark.getPageIdx(), false,
                    pdf.getGroup().getProperties().getFlagPdfPortrait50Zoom(),
                    pdf.getGroup().getProperties().getFlagPdfLandscape50Zoom());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up bookmarks added or removed while the fragment was not
        // visible.
        reload(0);
    }

    protected void reload(int selectIdx) {
        final BookmarksManager manager = BookmarksManager.get();
        manager.loadData();
        bookmarks = manager.getAllBookmarks();
        // A new adapter is created each time, which also discards its cached first view.
        adapter = new BookmarkListAdapter(bookmarks);
        gridView.setAdapter(adapter);
    }

    /**
     * Adapter.
     *
     */
    class BookmarkListAdapter extends BaseAdapter {

        private List<Bookmark> bookmarks;
        /**
         * Dedicated view for position 0, inflated once per adapter and never handed out for any
         * other position.
         */
        private View firstView;

        public BookmarkListAdapter(List<Bookmark> bookmarks) {
            this.bookmarks = bookmarks;
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; getItem returns null, so callers get the bookmark
            // from the view tag instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Position 0 always gets firstView and ignores convertView, binding its holder to the
            // first bookmark each time.
            if (position == 0) {
                if (firstView == null) {
                    firstView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.pdftest_bmarks_item, parent, false);
                    final BookmarkViewHolder holder = new BookmarkViewHolder(firstView);
                    firstView.setTag(holder);
                }
                final BookmarkViewHolder holder = (BookmarkViewHolder) firstView.getTag();
                holder.bind(bookmarks.get(position));
                return firstView;
            }
            // A recycled view that is firstView is not reused, because firstView would then appear
            // at two positions; a new cell is inflated instead.
            if (convertView == null || convertView == firstView) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.pdftest_bmarks_item, parent, false);
                final BookmarkViewHolder holder = new BookmarkViewHolder(convertView);
                convertView.setTag(holder);
            }
            final BookmarkViewHolder holder = (BookmarkViewHolder) convertView.getTag();
            holder.bind(bookmarks.get(position));
            return convertView;
        }
    }

    /**
     * Class to hold views of the item.
     *
     */
    class BookmarkViewHolder implements Bookmark.BookmarkThumbListener {

        ImageView coverView;
        ImageView delMarkView;
        TextView issueText;
        TextView pageText;

        /**
         * Bookmark currently shown; onBookmarkThumbAvailable compares against it because recycled
         * holders change bookmarks.
         */
        Bookmark bookmark;

        BookmarkViewHolder(View v) {
            coverView = (ImageView) v.findViewById(R.id.archItemCoverImageView);
            delMarkView = (ImageView) v.findViewById(R.id.archItemDelMarkImageView);
            pageText = (TextView) v.findViewById(R.id.bmarkPageText);
            issueText = (TextView) v.findViewById(R.id.bmarkItemIssueText);
        }

        void bind(final Bookmark bookmark) {
            this.bookmark = bookmark;
            // Passes this holder as the thumbnail listener, so a thumbnail that arrives later can
            // still reach the cover view through onBookmarkThumbAvailable.
            coverView.setImageBitmap(bookmark.getBitmap(this));

            pageText.setText(String.format(pageFormat, this.bookmark.getDisplayedPageNo()));
            issueText.setText(dateFormat.format(bookmark.getReleaseDate()));

            issueText.setVisibility(View.VISIBLE);

            // In edit mode the delete mark is shown and its enabled state mirrors whether the
            // bookmark is selected; otherwise it is hidden but keeps its space.
            if (editor.isEditing()) {
                delMarkView.setEnabled(editor.isSelected(this.bookmark));
                delMarkView.setVisibility(View.VISIBLE);
            } else {
                delMarkView.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public boolean onBookmarkThumbAvailable(final Bookmark bookmark) {
            boolean res = false;
            // Identity check: if the holder was rebound to another bookmark, the late thumbnail is
            // ignored and false is returned.
            if (this.bookmark == bookmark) {
                res = true;
                // Passing null fetches the bitmap without registering a listener again.
                final Bitmap bitmap = this.bookmark.getBitmap(null);
                if (bitmap != null) {
                    coverView.setImageBitmap(bitmap);
                }
            }
            return res;
        }
    }

    /**
     * Handles edit requests.
     *
     */
    class BookmarkEditor implements View.OnClickListener, DialogInterface.OnClickListener {

        /**
         * True between an edit-button click and a cancel, confirm or positive dialog answer.
         */
        private boolean editing = false;
        private View editButton;
        private View cancelButton;
        private View confirmButton;
        private View[] normalViews;
        private View[] editViews;
        /**
         * Bookmarks marked for deletion; a set, so toggling the same bookmark twice removes it
         * again.
         */
        private HashSet<Bookmark> selected = new HashSet<>();
        private ProgressDialog progressDialog;

        /**
         * Registers itself as the click listener of all three buttons, so onClick tells them apart
         * by reference.
         */
        public BookmarkEditor(View editButton, View cancelButton, View confirmButton, View[] editViews, View[] normalViews, CharSequence text, ProgressDialog progress) {
            this.editButton = editButton;
            this.editButton.setOnClickListener(this);
            this.cancelButton = cancelButton;
            this.cancelButton.setOnClickListener(this);
            this.confirmButton = confirmButton;
            this.confirmButton.setOnClickListener(this);
            this.normalViews = normalViews;
            this.editViews = editViews;
            new AlertDialog.Builder(getActivity())
                    .setMessage(text)
                    .setPositiveButton(R.string.yes, this)
                    .setNegativeButton(R.string.no, this)
                    .create();
            // Passed to each BookmarksDeleteTask this editor starts.
            this.progressDialog = progress;
        }

        public boolean isEditing() {
            return editing;
        }

        public boolean isSelected(final Object object) {
            return selected.contains(object);
        }

        /**
         * Returns true when the bookmark became selected and false when it was deselected; the
         * confirm button is enabled on any selection and disabled once the set empties, e.g.
         * select A, select B, deselect A keeps it enabled, and deselecting B disables it.
         */
        public boolean toggleSelection(final Bookmark object) {
            if (selected.remove(object)) {
                if (selected.size() == 0) {
                    confirmButton.setEnabled(false);
                    confirmButton.postInvalidate();
                }
                return false;
            } else {
                selected.add(object);
                confirmButton.setEnabled(true);
                confirmButton.postInvalidate();
                return true;
            }
        }

        @Override
        public void onClick(View v) {
            // Entering edit mode: swaps button groups, disables confirm until the first selection,
            // and redraws cells so delete marks appear.
            if (v == editButton) {
                for (int i=0;i<normalViews.length;i++)
                    normalViews[i].setVisibility(View.GONE);
                for (int i=0;i<editViews.length;i++)
                    editViews[i].setVisibility(View.VISIBLE);
                confirmButton.setEnabled(false);
                editing = true;
                gridView.invalidateViews();
                return;
            }

            // Leaving edit mode: restores the buttons, redraws cells without delete marks and
            // empties the selection.
            if (v == cancelButton) {
                for (int i=0;i<editViews.length;i++)
                    editViews[i].setVisibility(View.GONE);
                for (int i=0;i<normalViews.length;i++)
                    normalViews[i].setVisibility(View.VISIBLE);
                editing = false;
                gridView.invalidateViews();
                selected.clear();
                return;
            }

            // Starts the delete task only when something is selected, then leaves edit mode
            // through the cancel branch.
            if (v == confirmButton) {
                if (selected.size() > 0) {
                    final BookmarksDeleteTask task = new BookmarksDeleteTask(selected, progressDialog);
                    task.execute((Void)null);
                }
                onClick(cancelButton);
                return;
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The positive answer does the same as the confirm button; any other answer does
            // nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (selected.size() > 0) {
                    final BookmarksDeleteTask task = new BookmarksDeleteTask(selected, progressDialog);
                    task.execute((Void)null);
                }
                onClick(cancelButton);
            }
        }

    }

}
