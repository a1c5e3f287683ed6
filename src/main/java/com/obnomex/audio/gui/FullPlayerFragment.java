/*
 * Shows the full-screen audio player, its queue and the list of all articles as rows of one
 * RecyclerView. Media controller callbacks, EV events and search-result broadcasts fill fields of
 * the fragment and the lists of PlaylistAdapter. The adapter's updateItems then rebuilds a flat
 * list of Row objects from mCurrentState, hidePlayer and hideAllArticles. View holders read the
 * shared fields (metadata, playbackSpeed, isPlaying, currentMediaId, editMode, selectedItems) when
 * bound. They send user actions back as transport controls, queue edits or a search intent to the
 * browser service. The playlist button moves from Normal to Playlist, focusing the search field
 * moves to Search, and onBackPressed steps back.
 */
package com.obnomex.audio.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.content.search.AudioSearchResultReceiver;
import com.obnomex.audio.gui.recyclerview.ItemTouchHelperAdapter;
import com.obnomex.audio.gui.recyclerview.ItemTouchHelperViewHolder;
import com.obnomex.audio.gui.recyclerview.OnStartDragListener;
import com.obnomex.audio.gui.recyclerview.SimpleItemTouchHelperCallback;
import com.obnomex.audio.gui.recyclerview.SnappingLinearLayoutManager;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is its own click, layout-change, drag-start and search-result listener, and the
 * AudioActivityCompat listener through which it gets the media controller. All of these paths end
 * in a change to the adapter's lists or to fields that the view holders read on the next bind.
 */
public class FullPlayerFragment extends Fragment implements View.OnClickListener, AudioActivityCompat.AudioActivityCompatListener, EvReceiver, OnStartDragListener, View.OnLayoutChangeListener, AudioSearchResultReceiver.AudioSearchResultReceived {

    /**
     * Static, so one map is shared by every instance of the fragment, and onCreateView clears it.
     * It holds the last search text of three or more characters under "UI_HEADER_SEARCH_EDIT". A
     * newly created search header view holder puts that text back into its field.
     */
    private final static Map<String, String> uiStrings = new HashMap<>();

    /**
     * Created in onCreateView; readArguments does nothing while it is still null.
     */
    private PlaylistAdapter playlistAdapter;
    /**
     * Returned by SimpleItemTouchHelperCallback.attach; onStartDrag uses it to begin a drag from a
     * row's move handle.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * True when the arguments asked to open straight into the playlist. Back from the playlist
     * then closes the screen instead of returning to the player.
     */
    private boolean playlistMode;
    /**
     * When true, updateItems leaves out the info and player rows. loadPlaybackState sets it back
     * to false the first time a playing state arrives, and onBackPressed stops playback while it
     * is still set.
     */
    private boolean hidePlayer;
    /**
     * When true, the all-articles header and its rows are never added, so search has no header to
     * show.
     */
    private boolean hideAllArticles;

    /**
     * Media id of the current metadata. bind compares it without case against each item's guid to
     * decide which row shows a pause button.
     */
    private String currentMediaId = null;
    private boolean isPlaying = false;
    private boolean editMode = false;
    /**
     * Last speed reported by the playback state, 1f when there is none. The player row maps it to
     * a label.
     */
    private float playbackSpeed = 1f;

    /**
     * Last metadata from the controller, or null. With null, the player row hides its control and
     * the info row blanks every text.
     */
    private MediaMetadataCompat metadata = null;

    protected View mRootView;
    protected View mCloseButton;
    protected RecyclerView mContentRecyclerView;

    /**
     * Root width used for the last padding computation; -1 until the first computation, so the
     * first call is never skipped.
     */
    private int lastWidth = -1;

    /**
     * Decides which rows updateItems builds and which parts of the player and info rows are
     * visible. Playlist and Search build the same rows and differ only in back handling and the
     * search filter.
     */
    protected PlayerState mCurrentState = PlayerState.Normal;

    /**
     * Items marked for removal in queue edit mode. The queue header and every item row read and
     * change this list, and it is cleared when edit mode is entered or cancelled.
     */
    private final List<PlayableItem> selectedItems = new ArrayList<>();

    /**
     * Registered in onResume and unregistered in onPause, and only when the host is a
     * FullPlayerActivity.
     */
    protected AudioSearchResultReceiver mAudioSearchResultReceiver;

    /**
     * Forwards each controller change to the matching load method, so the same code handles live
     * updates and the replay done in onMediaControllerCreated.
     */
    private final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            loadMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            loadPlaybackState(state);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> data) {
            // The queue is applied in a post to the view's message queue, so loadQueue runs on the
            // UI thread after the current call returns. getView() must not be null when this
            // callback fires.
            getView().post(() -> FullPlayerFragment.this.loadQueue(data));

        }

    };

    /**
     * Replays the controller's current metadata, queue and playback state through mediaCallback.
     * The screen then starts from what the controller already holds instead of waiting for the
     * next change. Metadata goes first so that currentMediaId is set before rows are rebound for
     * the queue and state.
     */
    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller) {
        mediaCallback.onMetadataChanged(controller.getMetadata());
        mediaCallback.onQueueChanged(controller.getQueue());
        mediaCallback.onPlaybackStateChanged(controller.getPlaybackState());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
        // ignore
    }

    /**
     * Subclasses may return another layout. It must still contain the close button and content
     * RecyclerView ids that onCreateView looks up.
     */
    protected int getLayoutId() {
        return R.layout.p4p_audio_fragment_full_player;
    }

    private static boolean isEditMode(FullPlayerFragment fragment) {
        return fragment.editMode;
    }

    /**
     * Rebinds every row, because the queue header's edit controls and each queue row's delete mark
     * depend on the flag.
     */
    private static void setEditMode(FullPlayerFragment fragment, boolean editMode) {
        fragment.editMode = editMode;
        fragment.playlistAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null when the fragment sits in another activity. Search requests and the search
     * broadcast receiver are then skipped, because both need the activity's application id and
     * service class.
     */
    private FullPlayerActivity getFullPlayerActivity() {
        if (this.getActivity() instanceof FullPlayerActivity) {
            return (FullPlayerActivity) this.getActivity();
        }
        return null;
    }

    /**
     * Centres the list by giving it equal left and right padding when the root is wider than the
     * seek bar dimension. For example, a root of 1200 px and a dimension of 800 px give floor(400
     * / 2) = 200 px on each side. A narrower or unmeasured root (width 0) gives padding 0.
     */
    private void updatePadding() {
        if (this.mContentRecyclerView == null) {
            return;
        }

        // The layout listener calls this on every layout pass, so an unchanged width since the
        // last computation ends the work here.
        if (lastWidth > 0 && lastWidth == mRootView.getMeasuredWidth()) {
            return;
        }

        int seekMaxWidth = getResources().getDimensionPixelSize(R.dimen.p4p_audio_fullplayer_seekBarWidthWithPadding);
        // Stored before the computation, so a width of 0 is remembered too; the next call with a
        // real width still goes on, because the check above needs a positive lastWidth.
        lastWidth = mRootView.getMeasuredWidth();

        int padding = 0;
        if (lastWidth > 0 && seekMaxWidth < lastWidth) {
            padding = (int) Math.floor((double) (lastWidth - seekMaxWidth) / 2);
        }

        if (this.mContentRecyclerView.getPaddingLeft() != padding && this.mContentRecyclerView.getPaddingRight() != padding) {
            this.mContentRecyclerView.setPadding(padding, this.mContentRecyclerView.getPaddingTop(), padding, this.mContentRecyclerView.getPaddingBottom());
        }
    }

    @Override
    @Nullable
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        this.mRootView = inflater.inflate(this.getLayoutId(), container, false);

        // gespeicherte UI-Texte zurücksetzen
        uiStrings.clear();

        // Click handling for this button goes to onClick, which closes the screen when
        // onBackPressed does not take the press.
        this.mCloseButton = this.mRootView.findViewById(R.id.p4p_audio_closeButton);
        this.mCloseButton.setOnClickListener(this);

        this.mContentRecyclerView = this.mRootView.findViewById(R.id.p4p_audio_contentRecyclerView);
        this.playlistAdapter = new PlaylistAdapter();
        this.mContentRecyclerView.setAdapter(this.playlistAdapter);
        // The snapping layout manager is used only until the first configuration change;
        // onConfigurationChanged swaps in a plain LinearLayoutManager.
        this.mContentRecyclerView.setLayoutManager(new SnappingLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // attach hooks the drag-and-swipe helper to the list and returns it. Moves and swipes come
        // back to the adapter's onItemMove and onItemDismiss, which allow them only on queue rows.
        this.itemTouchHelper = new SimpleItemTouchHelperCallback(this.playlistAdapter).attach(mContentRecyclerView);

        // setArguments may have run before the adapter existed, and readArguments does nothing in
        // that case. Reading the arguments again here builds the first rows with the right state.
        this.readArguments(this.getArguments());


        // Before the first layout pass the measured width is 0, so the padding stays 0 here. The
        // layout listener added next recomputes it once the root is measured.
        this.updatePadding();
        this.mRootView.addOnLayoutChangeListener(this);

        return this.mRootView;
    }

    /**
     * Each layout of the root recomputes the padding; updatePadding itself skips the work when the
     * width has not changed.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.updatePadding();
    }

    /**
     * Base for both section headers: shows the total length of a list of items, or hides the text
     * when the total is zero.
     */
    private class DurationViewHolder extends BaseViewHolder {

        protected TextView durationView;

        public DurationViewHolder(@NonNull View itemView) {
            super(itemView);

            this.durationView = itemView.findViewById(R.id.p4p_audio_playlist_playlistDurationTxt);
        }

        /**
         * Sums item lengths, read as seconds, and splits the total. For 3725 s the minutes come to
         * 62, which is at least 60, so the hours format gets 1 hour, 2 extra minutes and 5
         * seconds. For 125 s the minute format gets 2 minutes and 5 seconds.
         */
        public void updateDuration(List<PlayableItem> items) {

            long durationSeconds = 0;
            // A null list and null entries count as zero, so an empty or all-null list hides the
            // text.
            if (items != null) {
                for (PlayableItem item : items) {
                    if (item == null) {
                        continue;
                    }

                    durationSeconds = durationSeconds + item.getLength();
                }
            }

            if (durationSeconds > 0) {

                // Berechnen, ob es insgesamt mehr als eine Stunde ist
                final long durationMinutes = TimeUnit.SECONDS.toMinutes(durationSeconds);
                if (durationMinutes >= 60) {
                    final long durationHours = TimeUnit.SECONDS.toHours(durationSeconds);


                    // Minuten, die extra gehen
                    final long durationMinutesExtra = TimeUnit.SECONDS.toMinutes(durationSeconds - TimeUnit.HOURS.toSeconds(durationHours));

                    // Sekunden
                    final long durationSeconds1 = durationSeconds - TimeUnit.HOURS.toSeconds(durationHours);
                    // Seconds left after whole hours and whole minutes are removed, for example
                    // 3725 - 3600 - 120 = 5.
                    final long durationSeconds2 = durationSeconds1 - TimeUnit.MINUTES.toSeconds(durationMinutesExtra);
                    this.durationView.setText(FullPlayerFragment.this.getString(R.string.p4p_audio_playlist_duration_hours, durationHours, durationMinutesExtra, durationSeconds2));
                } else {
                    // Restliche Sekunden berechnen
                    final long durationSeconds2 = durationSeconds - TimeUnit.MINUTES.toSeconds(durationMinutes);
                    this.durationView.setText(FullPlayerFragment.this.getString(R.string.p4p_audio_playlist_duration, durationMinutes, durationSeconds2));
                }

                this.durationView.setVisibility(View.VISIBLE);
            } else {
                this.durationView.setText(null);
                // GONE rather than INVISIBLE, so an empty total takes no space in the header.
                this.durationView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    /**
     * Returns true when the press was handled by going from the playlist back to the player.
     * Returns false when the caller may close the screen, which includes leaving Search and the
     * playlist-only mode. When the player is hidden, playback is stopped first on every call.
     */
    public boolean onBackPressed() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this.getActivity());
        // Runs before any state check, so any back or close while the player is hidden stops the
        // transport.
        if (this.hidePlayer && controller != null) {
            controller.getTransportControls().stop();
        }

        if (this.mCurrentState == PlayerState.Search) {
            // Zurück in die Playlist
            this.mCurrentState = PlayerState.Playlist;
            // A null filter puts all articles back in place of the search hits.
            this.playlistAdapter.filterSearchResults(null);
            this.playlistAdapter.updateItems();

            // Clearing focus takes the focus off the search field, so its focus listener does not
            // switch back to Search.
            this.mContentRecyclerView.clearFocus();
            return false;

        } else if (this.mCurrentState == PlayerState.Playlist) {

            // Wenn die Playlist direkt im Dialog offen ist, lassen wir die Activity
            // direkt schließen.
            if (this.playlistMode) {
                // The screen was opened straight into the playlist, so there is no player state to
                // return to.
                return false;
            }

            // Zurück in den Player
            this.mCurrentState = PlayerState.Normal;
            this.playlistAdapter.updateItems();


            this.mContentRecyclerView.clearFocus();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered with this listener. When onBackPressed did not
        // handle the press, the activity is finished.
        if (v == this.mCloseButton) {
            if (!this.onBackPressed()) {
                this.getActivity().finish();
            }
        }
    }

    /**
     * Removes and sets the adapter and layout manager again so the RecyclerView drops its view
     * holders and inflates new ones with the new configuration's resources. The replacement is a
     * plain LinearLayoutManager, not the snapping manager set in onCreateView.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.mContentRecyclerView.setAdapter(null);
        this.mContentRecyclerView.setLayoutManager(null);
        this.mContentRecyclerView.setAdapter(this.playlistAdapter);

        this.mContentRecyclerView.setLayoutManager(new LinearLayoutManager(FullPlayerFragment.this.getContext(), RecyclerView.VERTICAL, false));


        refreshAdapter();
    }

    /**
     * Resets metadata, playback and queue to their empty defaults first, so nothing from before
     * the pause is shown until the controller reports again. It then registers the media callback
     * and two EV event names, and loads all articles from the static player. Finally it leaves
     * edit mode and, under a FullPlayerActivity, registers the search broadcast receiver.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.loadPlaybackState(null);
        this.loadMetadata(null);
        // A null queue clears the queue rows; a queue that arrives later is matched against the
        // all-articles list loaded further down.
        this.loadQueue(null);

        if (this.getActivity() != null) {
            // Registration goes through AudioActivityCompat with this fragment as listener, which
            // is how onMediaControllerCreated gets its controller.
            AudioActivityCompat.registerMediaCallback(this.getActivity(), this, this.mediaCallback);
        }

        // The names given to EV.register here are the same two names that uiEvent checks for.
        EV.register("evAudioPlayerError", this);
        EV.register("evAudioPlayerPlaylistChanged", this);

        if (BaseMediaBrowserService.getPlayer() != null) {
            // Without a player the list of all articles is emptied, and setAllItems also resets
            // the search filter whenever the list changes.
            this.playlistAdapter.setAllItems(BaseMediaBrowserService.getPlayer().getAllItems());
        } else {
            this.playlistAdapter.setAllItems(null);
        }

        refreshAdapter();
        // Edit mode is switched off on every resume, and the rebind hides any delete marks that
        // were shown.
        this.editMode = false;
        this.playlistAdapter.notifyDataSetChanged();

        if (this.getFullPlayerActivity() != null) {
            this.mAudioSearchResultReceiver = new AudioSearchResultReceiver(this);
            // Both actions are the application id plus a fixed suffix, so only broadcasts built
            // the same way reach the receiver. One action carries partial results and the other
            // final results.
            IntentFilter intentFilter = new IntentFilter(this.getFullPlayerActivity().getApplicationId() + ".audio.SEARCH_RESULT_RECEIVED");
            intentFilter.addAction(this.getFullPlayerActivity().getApplicationId() + ".audio.FINAL_SEARCH_RESULT_RECEIVED");
            this.getActivity().registerReceiver(this.mAudioSearchResultReceiver, intentFilter);
        }
    }

    /**
     * Undoes what onResume registered: the media callback and the search receiver. EV events that
     * arrive while paused are dropped by the isResumed check in uiEvent.
     */
    @Override
    public void onPause() {
        super.onPause();

        AudioActivityCompat.unregisterMediaCallback(this.getActivity(), this, this.mediaCallback);

        if (this.getFullPlayerActivity() != null) {
            // The null check matters when onResume ran without a FullPlayerActivity and no
            // receiver was registered.
            if (this.mAudioSearchResultReceiver != null) {
                this.getActivity().unregisterReceiver(this.mAudioSearchResultReceiver);
            }
            this.mAudioSearchResultReceiver = null;
        }
    }

    /**
     * Called by a row's move handle on ACTION_DOWN, so dragging starts at once without a long
     * press.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        this.itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * May run before onCreateView. readArguments then returns early, and onCreateView reads the
     * same arguments again once the adapter exists.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        this.readArguments(args);
    }

    /**
     * Reads the map shared by all instances; the search header uses it to restore its text.
     */
    private static String getUiString(String key) {
        return uiStrings.get(key);
    }

    private static void putUiString(String key, String value) {
        uiStrings.put(key, value);
    }

    /**
     * Does nothing before onCreateView has inflated the root, so the load methods may run early
     * without touching an unbound list.
     */
    private void refreshAdapter() {
        if (this.mRootView == null) {
            return;
        }

        this.playlistAdapter.notifyDataSetChanged();
    }

    /**
     * EXTRA_SHOW_PLAYLIST true opens in Playlist with playlistMode set, and takes hidePlayer from
     * EXTRA_HIDE_PLAYER. Any other case opens in Normal. hideAllArticles changes only when
     * arguments are present, so null arguments keep its previous value. Either branch rebuilds the
     * rows.
     */
    private void readArguments(@Nullable Bundle arguments) {
        if (this.playlistAdapter == null) {
            return;
        }

        if (arguments != null) {
            this.hideAllArticles = arguments.getBoolean("EXTRA_HIDE_ALL_ARTICLES_SECTION", false);
        }

        if (arguments != null && arguments.getBoolean("EXTRA_SHOW_PLAYLIST", false)) {
            this.playlistMode = true;
            this.hidePlayer = arguments.getBoolean("EXTRA_HIDE_PLAYER", false);
            this.mCurrentState = PlayerState.Playlist;
            this.playlistAdapter.updateItems();
        } else {
            this.playlistMode = false;
            this.mCurrentState = PlayerState.Normal;
            this.playlistAdapter.updateItems();
        }
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Events are ignored unless the fragment is added, not being removed and resumed; a dialog
        // shown at any other time would have no visible screen to belong to.
        if (!this.isAdded() || this.isRemoving() || !this.isResumed()) {
            return false;
        }

        if (event.equalsIgnoreCase("evAudioPlayerError")) {
            // The neutral button has no listener; pressing it just dismisses the dialog, which is
            // the default AlertDialog behaviour.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(R.string.p4p_audio_player_error_title)
                    .setMessage(R.string.p4p_audio_player_error_message)
                    .setNeutralButton(R.string.p4p_audio_player_error_button, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (event.equalsIgnoreCase("evAudioPlayerPlaylistChanged")) {
            // The same reload as in onResume. Because setAllItems resets the search filter when
            // the list changes, the rebuild afterwards shows all articles.
            if (BaseMediaBrowserService.getPlayer() != null) {
                this.playlistAdapter.setAllItems(BaseMediaBrowserService.getPlayer().getAllItems());
            } else {
                this.playlistAdapter.setAllItems(null);
            }
            this.playlistAdapter.updateItems();
        }

        // Any event that passes the lifecycle check reports true, including names not handled
        // here.
        return true;
    }

    /**
     * Stores the metadata and rebinds when the media id changes, comparing without case. A null id
     * counts as a change each time. Null metadata or a null description clears currentMediaId
     * without an extra rebind. refreshAdapter at the end rebinds in every case, so a changed id
     * rebinds twice.
     */
    protected void loadMetadata(@Nullable MediaMetadataCompat metadata) {
        this.metadata = metadata;

        if (metadata != null && metadata.getDescription() != null) {
            String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            if (mediaId == null || !mediaId.equalsIgnoreCase(this.currentMediaId)) {
                this.currentMediaId = mediaId;
                this.playlistAdapter.notifyDataSetChanged();
            }
        } else {
            this.currentMediaId = null;
        }

        this.refreshAdapter();
    }

    /**
     * A null state counts as speed 1f and not playing. For example, a PLAYING state at 1.5 while
     * the fields hold 1f and false changes both fields, yet only one rebind follows because both
     * share the changed flag.
     */
    protected void loadPlaybackState(@Nullable PlaybackStateCompat state) {
        float currentSpeed = 1f;
        if (state != null) {
            currentSpeed = state.getPlaybackSpeed();
        }

        boolean changed = false;
        if (this.playbackSpeed != currentSpeed) {
            this.playbackSpeed = currentSpeed;
            changed = true;
        }

        boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        // The first playing state while the player is hidden shows the info and player rows for
        // good; nothing in this method sets hidePlayer back to true.
        if (this.hidePlayer && playing) {
            this.hidePlayer = false;
            this.playlistAdapter.updateItems();
        }

        // Only STATE_PLAYING counts as playing, so buffering or paused states switch the rows back
        // to a play button.
        if (playing != this.isPlaying) {
            this.isPlaying = playing;
            changed = true;
        }

        if (changed) {
            // Icons nachladen
            this.playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns session queue items into PlayableItems by looking up each media id in the all-articles
     * list, so the queue can only hold articles already loaded by setAllItems. A null list empties
     * the queue. Entries without a description or media id are dropped.
     */
    protected void loadQueue(List<MediaSessionCompat.QueueItem> data) {
        if (data == null) {
            this.playlistAdapter.setQueueItems(null);
            this.playlistAdapter.updateItems();
            return;
        }

        List<PlayableItem> items = new ArrayList<>();

        for (MediaSessionCompat.QueueItem item : data) {
            if (item.getDescription() == null || item.getDescription().getMediaId() == null) {
                continue;
            }

            // An id that is not among all articles is left out as well.
            PlayableItem found = this.playlistAdapter.findItemByGuid(item.getDescription().getMediaId());
            if (found != null) {
                items.add(found);
            }
        }

        // setQueueItems returns early on an equal list, but the updateItems call after it rebuilds
        // the rows in every case.
        this.playlistAdapter.setQueueItems(items);
        this.playlistAdapter.updateItems();
    }

    /**
     * Screen modes. Normal shows only the info and player rows, while Playlist and Search add the
     * queue and all-articles sections below them.
     */
    public enum PlayerState {

        Normal,
        Playlist,
        Search,

    }

    /**
     * The last batch of results ends the loading state even when it is empty, so the empty row
     * then says there are no results.
     */
    @Override
    public void onFinalSearchResultsReceived(List<String> result) {
        this.playlistAdapter.setSearchLoading(false);
        this.playlistAdapter.filterSearchResults(result);
        this.playlistAdapter.updateItems();
    }

    /**
     * A partial result that is null or empty keeps the loading text, because more results may
     * follow. Any hits already found replace the filtered list at once. A null result resets the
     * filter to all articles.
     */
    @Override
    public void onSearchResultsReceived(List<String> result) {
        this.playlistAdapter.setSearchLoading(result == null || result.size() == 0);
        this.playlistAdapter.filterSearchResults(result);
        this.playlistAdapter.updateItems();
    }

    /**
     * Header of the all-articles section with the search field. It inherits the duration text,
     * which the adapter fills with the total of the current search results. Typing, editor actions
     * and focus changes drive the Search state and send search requests to the browser service.
     */
    private class SearchHeaderViewHolder extends DurationViewHolder implements TextView.OnEditorActionListener, View.OnFocusChangeListener, TextWatcher, View.OnClickListener {

        protected EditText searchEdit;
        protected Button clearButton;
        /**
         * Created on the thread that builds the view holder and used to delay each search request.
         */
        private Handler handler = new Handler();
        /**
         * The last query handed to startSearch, kept so that the same text does not start a second
         * request.
         */
        private String currentQuery = null;

        public SearchHeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            this.searchEdit = itemView.findViewById(R.id.p4p_audio_playlist_allItems_searchEditText);
            // The text is restored before the text watcher is added, so restoring it does not
            // start a new search.
            if (getUiString("UI_HEADER_SEARCH_EDIT") != null) {
                this.searchEdit.setText(getUiString("UI_HEADER_SEARCH_EDIT"));
            }

            this.searchEdit.setOnEditorActionListener(this);
            this.searchEdit.setOnFocusChangeListener(this);
            this.searchEdit.addTextChangedListener(this);

            this.clearButton = itemView.findViewById(R.id.p4p_audio_playlist_allItems_searchClearButton);
            this.clearButton.setOnClickListener(this);
        }

        /**
         * Hides the soft keyboard for the window of the given view, and optionally also drops that
         * view's focus.
         */
        private void hideKeyboard(View targetView, boolean clearFocus) {
            InputMethodManager imm = (InputMethodManager) targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(targetView.getWindowToken(), 0);

            if (clearFocus) {
                targetView.clearFocus();
            }
        }

        /**
         * Returns false without a FullPlayerActivity and true otherwise. A query equal to the last
         * one returns at once. Otherwise the loading state is set, pending requests are cancelled
         * and a new one is posted after 300 ms. For example, typing "abcd" within 300 ms of "abc"
         * sends only "abcd". The request is an intent to the browser service class with the search
         * phrase and, when articles exist, the parent id of the first article.
         */
        private boolean startSearch(String query) {
            FullPlayerActivity activity = getFullPlayerActivity();
            if (activity == null) {
                return false;
            }

            // currentQuery is set before the delay, so a repeat within the 300 ms is skipped even
            // though nothing has been sent yet.
            if (this.currentQuery != null && this.currentQuery.equals(query)) {
                return true;
            }

            FullPlayerFragment.this.playlistAdapter.setSearchLoading(true);
            this.currentQuery = query;

            // im Handler starten, damit wir nich immer sofort rufen.
            this.handler.removeCallbacksAndMessages(null);
            // The posted block captures the activity and query from this call, so a later call
            // only replaces it through the removeCallbacksAndMessages above.
            this.handler.postDelayed(() -> {
                Intent intent = new Intent(activity, activity.getBrowserServiceClass());
                intent.setAction(activity.getApplicationId() + ".mediabrowser.action.SEARCH");
                intent.putExtra("searchPhrase", query);

                if (FullPlayerFragment.this.playlistAdapter != null
                        && FullPlayerFragment.this.playlistAdapter.allItems != null
                        && FullPlayerFragment.this.playlistAdapter.allItems.size() > 0) {

                    intent.putExtra("searchDocumentId", FullPlayerFragment.this.playlistAdapter.allItems.get(0).getParentId());
                }
                activity.startService(intent);
            }, 300);

            return true;
        }

        /**
         * Every editor action is handled the same way, because actionId is not checked. The
         * keyboard is hidden, focus leaves the field and the current text is searched. The result
         * of startSearch tells the TextView whether the action was consumed.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String query = v.getText().toString();
            this.hideKeyboard(this.searchEdit, true);

            return this.startSearch(query);
        }

        /**
         * Gaining focus outside Search switches to Search, shows all articles and rebuilds the
         * rows. After a 1000 ms delay it scrolls to the all-articles header. Losing focus only
         * hides the keyboard, since focus is already gone.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v == this.searchEdit) {
                if (hasFocus && FullPlayerFragment.this.mCurrentState != PlayerState.Search) {
                    FullPlayerFragment.this.mCurrentState = PlayerState.Search;
                    FullPlayerFragment.this.playlistAdapter.filterSearchResults(null);
                    FullPlayerFragment.this.playlistAdapter.updateItems();

                    // Etwas verzögert zum Header scrollen
                    FullPlayerFragment.this.mContentRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The position is looked up when the delay ends, because the rebuild
                            // above can move the header.
                            int headerPosition = FullPlayerFragment.this.playlistAdapter.findHeaderPosition();
                            FullPlayerFragment.this.mContentRecyclerView.smoothScrollToPosition(headerPosition);
                        }
                    }, 1000);
                }

                if (!hasFocus) {
                    this.hideKeyboard(this.searchEdit, false);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignore
        }

        /**
         * An empty field only forgets the last query, and one or two characters do nothing. From
         * three characters the text is stored for later restore and searched, so "ab" sends
         * nothing and "abc" sends a request. Emptying the field does not reset the results; the
         * clear button does that.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (s == null || s.length() == 0) {
                this.currentQuery = null;
                return;
            }

            if (s.length() < 3) {
                return;
            }

            String query = s.toString();
            putUiString("UI_HEADER_SEARCH_EDIT", query);

            this.startSearch(query);
        }

        /**
         * Hides the keyboard through the focused view; any Throwable, such as when no view has
         * focus, is swallowed. Setting empty text runs afterTextChanged, which forgets the query.
         * Focus is then cleared and the filter set back to all articles before the rebuild.
         */
        @Override
        public void onClick(View v) {
            if (v == this.clearButton) {
                try {
                    InputMethodManager imm = (InputMethodManager) FullPlayerFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(FullPlayerFragment.this.getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (Throwable ignored) {
                }

                this.searchEdit.setText(null);
                this.searchEdit.clearFocus();
                this.currentQuery = null;

                FullPlayerFragment.this.playlistAdapter.filterSearchResults(null);
                FullPlayerFragment.this.playlistAdapter.updateItems();
            }
        }

        /**
         * Runs when the adapter reports that the header left the window, for example when it is
         * scrolled away or the rows are rebuilt. It hides the keyboard and drops the field's focus
         * so input does not stay on a view that is off screen.
         */
        @Override
        protected void onDetach() {
            super.onDetach();

            try {
                if (FullPlayerFragment.this.getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) FullPlayerFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(FullPlayerFragment.this.getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Throwable ignored) {
            }

            if (this.searchEdit.isFocused()) {
                this.searchEdit.clearFocus();
            }
        }
    }

    /**
     * Header of the queue section. It shows the queue's total length and the edit controls for
     * removing several queue entries at once through selectedItems.
     */
    private class QueueHeaderViewHolder extends DurationViewHolder implements View.OnClickListener {

        protected View editButton;
        protected View editLayout;
        protected View cancelButton;
        protected View doneButton;
        protected View selectAllButton;
        protected View deselectAllButton;

        public QueueHeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            this.editButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditBtn);
            this.editButton.setOnClickListener(this);

            this.editLayout = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditLayout);

            this.cancelButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditCancelBtn);
            this.cancelButton.setOnClickListener(this);

            this.doneButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditDoneBtn);
            this.doneButton.setOnClickListener(this);

            this.selectAllButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditSelectAllBtn);
            this.selectAllButton.setOnClickListener(this);

            this.deselectAllButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditDeselectAllBtn);
            this.deselectAllButton.setOnClickListener(this);
        }

        /**
         * After the duration, it sets the edit controls from the queue and the shared selection.
         * With three queue items and three selected, deselect-all shows instead of select-all.
         * Done is enabled only when at least one item is selected. An empty queue hides the edit
         * row and disables the edit button.
         */
        @Override
        public void updateDuration(List<PlayableItem> items) {
            super.updateDuration(items);

            if (items != null && items.size() > 0) {
                boolean allSelected = FullPlayerFragment.this.selectedItems.size() == items.size();
                this.selectAllButton.setVisibility(allSelected ? View.INVISIBLE : View.VISIBLE);
                this.deselectAllButton.setVisibility(allSelected ? View.VISIBLE : View.INVISIBLE);

                this.editButton.setEnabled(true);

                if (isEditMode(FullPlayerFragment.this)) {
                    this.editLayout.setVisibility(View.VISIBLE);
                    this.doneButton.setEnabled(FullPlayerFragment.this.selectedItems.size() > 0);
                } else {
                    this.editLayout.setVisibility(View.GONE);
                }
            } else {
                this.editLayout.setVisibility(View.GONE);
                this.editButton.setEnabled(false);
            }
        }

        /**
         * Edit and cancel clear the selection and switch edit mode on or off. Done asks the
         * controller to remove each selected item by guid and leaves edit mode without clearing
         * the list; the edit button clears it next time. Select-all copies the whole queue and
         * deselect-all empties the selection, and both keep edit mode on.
         */
        @Override
        public void onClick(View v) {
            if (v == this.editButton) {
                FullPlayerFragment.this.selectedItems.clear();
                setEditMode(FullPlayerFragment.this, true);

            } else if (v == this.cancelButton) {
                FullPlayerFragment.this.selectedItems.clear();
                setEditMode(FullPlayerFragment.this, false);

            } else if (v == this.doneButton) {
                // Ausgewählte Elemente löschen.
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(FullPlayerFragment.this.getActivity());
                // Without a media controller nothing is removed, but edit mode is still left.
                if (controller != null) {
                    for (PlayableItem item : FullPlayerFragment.this.selectedItems) {
                        controller.removeQueueItem(new MediaDescriptionCompat.Builder().setMediaId(item.getGuid()).build());
                    }
                }
                setEditMode(FullPlayerFragment.this, false);

            } else if (v == this.selectAllButton || v == this.deselectAllButton) {
                boolean selectAll = v == this.selectAllButton;

                FullPlayerFragment.this.selectedItems.clear();
                if (selectAll) {
                    FullPlayerFragment.this.selectedItems.addAll(FullPlayerFragment.this.playlistAdapter.getQueueItems());
                }

                setEditMode(FullPlayerFragment.this, true);

                // setEditMode has already rebound every row; this second rebind repeats it after
                // the selection change.
                FullPlayerFragment.this.playlistAdapter.notifyDataSetChanged();

                this.selectAllButton.setVisibility(selectAll ? View.INVISIBLE : View.VISIBLE);
                this.deselectAllButton.setVisibility(selectAll ? View.VISIBLE : View.INVISIBLE);
            }
        }

    }

    /**
     * Placeholder row shown under the queue header when the queue has no entries.
     */
    private class QueueEmptyViewHolder extends BaseViewHolder {

        public QueueEmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    /**
     * Common base for every row holder. The adapter calls onAttach and onDetach when a row's view
     * enters or leaves the window, and updateState at the start of every bind. The defaults do
     * nothing.
     */
    private abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        protected void onAttach() {
            // ignore
        }

        protected void onDetach() {
            // ignore
        }

        protected void updateState() {
            // ignore

        }

    }

    /**
     * Row under the all-articles header when there are no hits. Its text depends on whether a
     * search is still loading.
     */
    private class EmptyViewHolder extends BaseViewHolder {

        private TextView titleTextView;

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);

            this.titleTextView = itemView.findViewById(R.id.p4p_audio_titleTextView);
        }

        public void setLoading(boolean loading) {
            if (loading) {
                this.titleTextView.setText(R.string.p4p_audio_search_loading);
            } else {
                this.titleTextView.setText(R.string.p4p_audio_search_no_results);
            }
        }
    }


    /**
     * One article row. The adapter binds it with selected set to true for queue rows and false for
     * all-articles rows, and that flag decides whether it shows the move handle and edit mark or
     * the add and remove icons. Clicks go to the controller or change the shared selection.
     */
    private class PlaylistItemViewHolder extends BaseViewHolder implements View.OnClickListener, ItemTouchHelperViewHolder {

        protected TextView titleView;
        protected TextView durationView;

        protected TextView ressortView;
        protected View addIcon;
        protected View addedIcon;
        protected View moveHandle;

        protected View playButton;
        protected View pauseButton;
        protected View deleteMark;

        private PlayableItem item;

        public PlaylistItemViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.titleView = itemView.findViewById(R.id.p4p_audio_item_titleTextView);
            this.durationView = itemView.findViewById(R.id.p4p_audio_item_durationTextView);
            this.ressortView = itemView.findViewById(R.id.p4p_audio_item_ressortTextView);

            this.addedIcon = itemView.findViewById(R.id.p4p_audio_item_addedIcon);
            this.addedIcon.setOnClickListener(this);

            this.addIcon = itemView.findViewById(R.id.p4p_audio_item_addIcon);
            this.addIcon.setOnClickListener(this);

            this.moveHandle = itemView.findViewById(R.id.p4p_audio_item_moveHandle);
            // Starting the drag on ACTION_DOWN lets a row be moved without a long press. Returning
            // false leaves the touch to the rest of the event handling.
            this.moveHandle.setOnTouchListener((v, event) -> {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    FullPlayerFragment.this.onStartDrag(this);
                }

                return false;
            });

            this.playButton = itemView.findViewById(R.id.p4p_audio_playButton);
            this.playButton.setOnClickListener(this);

            this.pauseButton = itemView.findViewById(R.id.p4p_audio_pauseButton);
            this.pauseButton.setOnClickListener(this);

            this.deleteMark = itemView.findViewById(R.id.p4p_audio_deleteMark);
            this.deleteMark.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // A tap on the row acts like a tap on its visible control, checked in this order:
            // delete mark, then play, then pause. If none is visible, the tap does nothing.
            if (v == this.itemView) {
                // Klick auf das Item: Mapping auf einen Bereich

                // Wenn Delete sichtbar, dann dort
                if (this.deleteMark.getVisibility() == View.VISIBLE) {
                    v = this.deleteMark;

                    // sonst wenn Play oder Pause sichtbar, dann dort
                } else if (this.playButton.getVisibility() == View.VISIBLE) {
                    v = this.playButton;

                } else if (this.pauseButton.getVisibility() == View.VISIBLE) {
                    v = this.pauseButton;
                }
            }

            if (v == this.playButton) {
                Bundle bundle = new Bundle();
                // The extra goes with playFromMediaId, so the service receives it together with
                // this item's guid.
                bundle.putBoolean("playback_clear_from_queue", true); // Queue löschen

                MediaControllerCompat.getMediaController(FullPlayerFragment.this.getActivity())
                        .getTransportControls()
                        .playFromMediaId(this.item.getGuid(), bundle);

            } else if (v == this.pauseButton) {
                MediaControllerCompat.getMediaController(FullPlayerFragment.this.getActivity())
                        .getTransportControls()
                        .pause();

            } else if (v == this.addIcon) {
                // Adds this item to the session queue by guid; the icons change when the new queue
                // arrives through onQueueChanged and loadQueue.
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(this.item.getGuid()).build();
                MediaControllerCompat.getMediaController(FullPlayerFragment.this.getActivity())
                        .addQueueItem(description);

            } else if (v == this.addedIcon) {
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(this.item.getGuid()).build();
                MediaControllerCompat.getMediaController(FullPlayerFragment.this.getActivity())
                        .removeQueueItem(description);

            } else if (v == this.deleteMark) {
                // Toggles the item in the shared selection and sets the mark's activated state at
                // once, before the rebind below.
                if (FullPlayerFragment.this.selectedItems.contains(this.item)) {
                    FullPlayerFragment.this.selectedItems.remove(this.item);
                    this.deleteMark.setActivated(false);
                } else {
                    FullPlayerFragment.this.selectedItems.add(this.item);
                    this.deleteMark.setActivated(true);
                }

                // A full rebind refreshes the queue header too, so its done and select-all buttons
                // match the new selection count.
                FullPlayerFragment.this.playlistAdapter.notifyDataSetChanged();
            }
        }

        /**
         * The title is the HTML-stripped title, otherwise a resource text built from the ressort,
         * otherwise empty. The duration is minutes and seconds, so 125 s gives 2 and 5. A pause
         * button shows only when the item's guid matches currentMediaId and playback is running.
         * The edit mark can appear only on queue rows, and only in edit mode.
         */
        public void bind(PlayableItem item, boolean selected) {
            this.item = item;

            boolean itemIsPlaying = false;
            boolean editMode = false;

            if (item != null) {
                if (item.getTitle() != null && this.item.getTitle().length() > 0) {
                    String htmlFreeTitle = TextUtils.removeHtmlTags(this.item.getTitle().toString());
                    this.titleView.setText(htmlFreeTitle);

                } else if (item.getRessort() != null && this.item.getRessort().length() > 0) {
                    this.titleView.setText(FullPlayerFragment.this.getString(R.string.p4p_audio_title_from_ressort, this.item.getRessort()));

                } else {
                    this.titleView.setText(null);
                }

                final long durationMinutes = TimeUnit.SECONDS.toMinutes(item.getLength());
                final long durationSeconds = item.getLength() - TimeUnit.MINUTES.toSeconds(durationMinutes);
                this.durationView.setText(FullPlayerFragment.this.getString(R.string.p4p_audio_playlist_duration, durationMinutes, durationSeconds));

                this.ressortView.setText(this.item.getRessort());

                // Ermitteln, ob Item gerade abspielte
                if (FullPlayerFragment.this.currentMediaId != null
                        && FullPlayerFragment.this.currentMediaId.equalsIgnoreCase(this.item.getGuid())) {

                    itemIsPlaying = FullPlayerFragment.this.isPlaying;
                }
            } else {
                this.titleView.setText(null);
                this.durationView.setText(null);
                this.ressortView.setText(null);
            }

            // Queue rows show the move handle and never the add icons. All-articles rows show the
            // remove icon when the item is in the queue and the add icon otherwise.
            if (selected) {
                editMode = isEditMode(FullPlayerFragment.this);
                this.moveHandle.setVisibility(View.VISIBLE);
                this.addedIcon.setVisibility(View.INVISIBLE);
                this.addIcon.setVisibility(View.INVISIBLE);
            } else {
                this.moveHandle.setVisibility(View.INVISIBLE);

                if (this.moveHandle.getVisibility() != View.VISIBLE) {
                    // contains uses PlayableItem.equals, so the match depends on how PlayableItem
                    // defines equality.
                    boolean queued = FullPlayerFragment.this.playlistAdapter.getQueueItems().contains(this.item);
                    this.addedIcon.setVisibility(queued ? View.VISIBLE : View.INVISIBLE);
                    this.addIcon.setVisibility(queued ? View.INVISIBLE : View.VISIBLE);
                }
            }

            // editMode stays false on all-articles rows, so they keep their play or pause button
            // while the queue is being edited.
            if (editMode) {
                this.playButton.setVisibility(View.INVISIBLE);
                this.pauseButton.setVisibility(View.INVISIBLE);
                this.deleteMark.setVisibility(View.VISIBLE);
                this.deleteMark.setActivated(FullPlayerFragment.this.selectedItems.contains(this.item));

            } else if (itemIsPlaying) {
                this.playButton.setVisibility(View.INVISIBLE);
                this.pauseButton.setVisibility(View.VISIBLE);

                this.deleteMark.setVisibility(View.INVISIBLE);

            } else {
                this.playButton.setVisibility(View.VISIBLE);
                this.pauseButton.setVisibility(View.INVISIBLE);

                this.deleteMark.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onItemSelected() {
            // ignore
        }

        @Override
        public void onItemClear() {
            // ignore
        }
    }

    /**
     * The player row. It holds a PlayerControlView for the shared player, a speed button with its
     * current label, a button that opens the playlist, and its own play and pause buttons.
     */
    public class PlayerItemViewHolder extends BaseViewHolder implements View.OnClickListener {

        protected View mPlaylistButton;

        protected View mPlaybackSpeedButton;
        protected TextView mPlaybackSpeedTextView;

        protected PlayerControlView mPlayerControl;

        protected View mPlayerProgressFrame;
        protected View mPlayerButtonFrame;
        protected View mPlayerBottomButtonFrame;
        protected View mPlayButton;
        protected View mPauseButton;

        public PlayerItemViewHolder(@NonNull View itemView) {
            super(itemView);

            this.mPlaylistButton = itemView.findViewById(R.id.p4p_audio_playlistButton);
            this.mPlaylistButton.setOnClickListener(this);

            this.mPlaybackSpeedButton = itemView.findViewById(R.id.p4p_audio_playbackRateButton);
            this.mPlaybackSpeedButton.setOnClickListener(this);
            this.mPlaybackSpeedTextView = itemView.findViewById(R.id.p4p_audio_playbackRateValueTextView);

            this.mPlayerControl = itemView.findViewById(R.id.p4p_audio_playerControl);

            // Playback Progress
            this.mPlayerProgressFrame = itemView.findViewById(R.id.exo_progress_layout);

            // Play/Pause-Buttons des Players
            this.mPlayerButtonFrame = itemView.findViewById(R.id.exo_buttons_layout);

            // Button unter Play
            this.mPlayerBottomButtonFrame = itemView.findViewById(R.id.exo_playback_layout);

            // Direkte Play / Pause buttons
            this.mPlayButton = itemView.findViewById(R.id.p4p_audio_playButton);
            this.mPlayButton.setOnClickListener(this);

            this.mPauseButton = itemView.findViewById(R.id.p4p_audio_pauseButton);
            this.mPauseButton.setOnClickListener(this);
        }

        /**
         * A control without a player is handed to the shared player's attachUi in a post, and
         * updateState runs there as well. A control that already has a player is only refreshed.
         */
        @Override
        protected void onAttach() {

            if (this.mPlayerControl.getPlayer() == null) {
                this.mPlayerControl.post(() -> {
                    if (BaseMediaBrowserService.getPlayer() != null) {
                        BaseMediaBrowserService.getPlayer().attachUi(PlayerItemViewHolder.this.mPlayerControl);
                    }

                    this.updateState();
                });
            } else {
                this.updateState();
            }

        }

        /**
         * Pairs the attachUi call in onAttach, so a scrolled-off or recycled row is handed back
         * through detachUi.
         */
        @Override
        protected void onDetach() {
            if (BaseMediaBrowserService.getPlayer() != null) {
                BaseMediaBrowserService.getPlayer().detachUi(PlayerItemViewHolder.this.mPlayerControl);
            }
        }

        @Override
        public void onClick(View v) {

            if (v == this.mPlaybackSpeedButton) {
                // The speed dialog reports through its own code; the label here changes on the
                // next bind after a playback state with the new speed.
                new PlayerSpeedFragment().show(FullPlayerFragment.this.getActivity().getSupportFragmentManager(), "playerSpeedDialog");

            } else if (v == this.mPlaylistButton) {
                // Wechsel in die Playlist
                FullPlayerFragment.this.mCurrentState = PlayerState.Playlist;
                FullPlayerFragment.this.playlistAdapter.updateItems();

            } else if (v == this.mPauseButton) {
                MediaControllerCompat.getMediaController(FullPlayerFragment.this.getActivity())
                        .getTransportControls()
                        .pause();
            } else if (v == this.mPlayButton) {
                MediaControllerCompat.getMediaController(FullPlayerFragment.this.getActivity())
                        .getTransportControls()
                        .play();
            }
        }

        /**
         * Shows the control only when metadata exists, and sets the speed label. It shows or hides
         * the button frames for the current state. It picks play or pause from the shared player,
         * not from the isPlaying field.
         */
        @Override
        protected void updateState() {

            if (FullPlayerFragment.this.metadata == null) {
                this.mPlayerControl.hide();
            } else {
                this.mPlayerControl.show();
            }

            float currentSpeed = FullPlayerFragment.this.playbackSpeed;
            String[] stringValues = FullPlayerFragment.this.getResources().getStringArray(R.array.p4p_audio_player_speed_string_values);
            float[] floatValues = AudioPlayer.getSupportedSpeed(FullPlayerFragment.this.getContext());

            int indexSelected;
            // Finds the current speed by exact float comparison. Without a match the loop ends at
            // floatValues.length. With supported speeds {0.75, 1, 1.5}, a speed of 1.5 gives index
            // 2, while 1.25 gives index 3.
            for (indexSelected = 0; indexSelected < floatValues.length; indexSelected++) {
                if (floatValues[indexSelected] == currentSpeed) {
                    break;
                }
            }

            // An index outside the label array, such as 3 when there are three labels, falls back
            // to the default speed index.
            if (indexSelected < 0 || indexSelected >= stringValues.length) {
                indexSelected = AudioPlayer.getDefaultSpeedIndex(FullPlayerFragment.this.getContext());
            }

            // Speed Textfeld aktualisieren
            this.mPlaybackSpeedTextView.setText(stringValues[indexSelected]);

            // Normal shows progress, playback buttons and the buttons below them. Playlist and
            // Search keep only the progress. Each frame is checked for null, because findViewById
            // returns null when the layout has no view with that id.
            switch (FullPlayerFragment.this.mCurrentState) {

                case Normal:
                    // Wir sind im Player, alle Komponenten sichtbar

                    if (this.mPlayerProgressFrame != null) {
                        this.mPlayerProgressFrame.setVisibility(View.VISIBLE);
                    }

                    if (this.mPlayerButtonFrame != null) {
                        this.mPlayerButtonFrame.setVisibility(View.VISIBLE);
                    }

                    if (this.mPlayerBottomButtonFrame != null) {
                        this.mPlayerBottomButtonFrame.setVisibility(View.VISIBLE);
                    }

                    break;

                case Playlist:
                case Search:
                    // Wir haben die Playlist. Playback Progress muss angezeigt werden, sonst nix.
                    if (this.mPlayerProgressFrame != null) {
                        this.mPlayerProgressFrame.setVisibility(View.VISIBLE);
                    }

                    if (this.mPlayerButtonFrame != null) {
                        this.mPlayerButtonFrame.setVisibility(View.GONE);
                    }

                    if (this.mPlayerBottomButtonFrame != null) {
                        this.mPlayerBottomButtonFrame.setVisibility(View.GONE);
                    }

                    break;
            }

            // Play oder Pause Button anzeigen. Pause nur anzeigen, wenn MediaPlayer aktiv ist.
            if (BaseMediaBrowserService.getPlayer() != null && (BaseMediaBrowserService.getPlayer().isPlaying() || BaseMediaBrowserService.getPlayer().isLoading())) {
                // Pause also shows while the player is loading, so a tap during buffering pauses
                // instead of starting playback again.
                this.mPlayButton.setVisibility(View.INVISIBLE);
                this.mPauseButton.setVisibility(View.VISIBLE);

            } else {
                this.mPlayButton.setVisibility(View.VISIBLE);
                this.mPauseButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Text block about the current item: a date and source line, header, title and teaser taken
     * from the metadata. It also has a second PlayerControlView that is shown only outside Normal.
     */
    public class InfoContentItemViewHolder extends BaseViewHolder {

        protected TextView mDateTextView;
        protected TextView mHeaderTextView;
        protected TextView mTitleTextView;
        protected TextView mTeaserTextView;
        protected PlayerControlView mPlaylistPlayerControl;

        public InfoContentItemViewHolder(@NonNull View itemView) {
            super(itemView);

            this.mDateTextView = itemView.findViewById(R.id.p4p_audio_dateTextView);
            this.mHeaderTextView = itemView.findViewById(R.id.p4p_audio_headerTextView);
            this.mTitleTextView = itemView.findViewById(R.id.p4p_audio_titleTextView);
            this.mTeaserTextView = itemView.findViewById(R.id.p4p_audio_teaserTextView);

            this.mPlaylistPlayerControl = itemView.findViewById(R.id.p4p_audio_playlist_playerControl);
        }

        /**
         * Hides the second control in Normal and shows it in Playlist and Search. It then calls
         * onAttachedToWindow on the control directly after each change.
         */
        private void updateControlVisibility() {
            if (FullPlayerFragment.this.mCurrentState == PlayerState.Normal) {
                if (this.mPlaylistPlayerControl != null)
                    this.mPlaylistPlayerControl.hide();

            } else {
                if (this.mPlaylistPlayerControl != null)
                    this.mPlaylistPlayerControl.show();


            }

            this.mPlaylistPlayerControl.onAttachedToWindow();
        }

        @Override
        protected void onAttach() {

            // Same attach order as in the player row: without a player the attach and the
            // visibility update run in a post; otherwise only the visibility is updated.
            if (this.mPlaylistPlayerControl.getPlayer() == null) {
                this.mPlaylistPlayerControl.post(() -> {
                    if (BaseMediaBrowserService.getPlayer() != null) {
                        BaseMediaBrowserService.getPlayer().attachUi(InfoContentItemViewHolder.this.mPlaylistPlayerControl);
                    }

                    this.updateControlVisibility();
                });
            } else {
                this.updateControlVisibility();
            }

        }

        @Override
        protected void onDetach() {
            // Pairs the attach in onAttach for this row's control.
            if (BaseMediaBrowserService.getPlayer() != null) {
                BaseMediaBrowserService.getPlayer().detachUi(InfoContentItemViewHolder.this.mPlaylistPlayerControl);
            }
        }

        /**
         * Without metadata or a description every text is cleared. Otherwise each text takes the
         * description value first and the matching DISPLAY key as fallback. Title and teaser are
         * marked up with the highlight tag when that tag resource is not empty. The visibility
         * rules for the current state come last.
         */
        @Override
        protected void updateState() {

            if (FullPlayerFragment.this.metadata == null || FullPlayerFragment.this.metadata.getDescription() == null) {
                if (this.mDateTextView != null) {
                    this.mDateTextView.setText(null);
                }

                if (this.mHeaderTextView != null) {
                    this.mHeaderTextView.setText(null);
                }

                if (this.mTitleTextView != null) {
                    this.mTitleTextView.setText(null);
                }

                if (this.mTeaserTextView != null) {
                    this.mTeaserTextView.setText(null);
                }

            } else {

                // TextView darunter setzen
                if (this.mDateTextView != null) {

                    // The date line joins an optional formatted date with the parent name and the
                    // ressort. A parsed date gives "<weekday, day.month year>, <parent> /
                    // <ressort>"; an unparsable or missing one gives "<parent> / <ressort>".
                    CharSequence displayRessort = FullPlayerFragment.this.metadata.getText("android.media.metadata.DISPLAY_RESSORT");
                    CharSequence displayParentName = FullPlayerFragment.this.metadata.getText("android.media.metadata.DISPLAY_PARENT_NAME");
                    CharSequence date = FullPlayerFragment.this.metadata.getText(MediaMetadataCompat.METADATA_KEY_DATE);

                    SimpleDateFormat inputSdf = new SimpleDateFormat("yyyy-MM-dd'T'h:m:ssZ", Locale.getDefault());
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd.MMMM yyyy", Locale.getDefault());

                    String dateStr = null;

                    if (date != null) {
                        try {
                            // Any parse or format failure is swallowed and leaves dateStr null, so
                            // the line goes on without a date.
                            Date dateObj = inputSdf.parse(date.toString());
                            dateStr = sdf.format(dateObj);
                        } catch (Throwable ignored) {

                            // ignore - Datum leer lassen, wenn parsen nicht funktioniert hat
                        }
                    }

                    String title = (dateStr == null ? "" : dateStr + ", ") + displayParentName + " / " + displayRessort;
                    if (title == null || title.length() <= 0) {
                        this.mDateTextView.setText(null);
                    } else {
                        this.mDateTextView.setText(title);
                    }
                }

                // Titel
                if (this.mTitleTextView != null) {
                    // The description title comes first; an empty one falls back to
                    // METADATA_KEY_DISPLAY_TITLE.
                    CharSequence title = FullPlayerFragment.this.metadata.getDescription().getTitle();
                    if (title == null || title.length() == 0) {
                        title = FullPlayerFragment.this.metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                    }

                    if (title == null || title.length() <= 0) {
                        this.mTitleTextView.setText(null);
                    } else {

                        // A non-empty tag resource turns on the marked-up text; the tag and the
                        // tint colour are both read from resources here.
                        if (FullPlayerFragment.this.getContext() != null && FullPlayerFragment.this.getContext().getString(R.string.p4p_audio_highlighted_text_tag).length() > 0) {
                            com.obnomex.audio.utils.TextUtils.setTextWithTagColored(this.mTitleTextView,
                                    title.toString(),
                                    FullPlayerFragment.this.getContext().getString((R.string.p4p_audio_highlighted_text_tag)),
                                    FullPlayerFragment.this.getContext().getColor(R.color.p4p_audio_highlighted_text_tintColor));
                        } else {
                            this.mTitleTextView.setText(title);

                        }
                    }
                }

                // Subtitle.
                if (this.mHeaderTextView != null) {

                    // Zuerst die direkt Subtitle,
                    CharSequence subtitle = FullPlayerFragment.this.metadata.getDescription().getSubtitle();

                    // Wenn Subtitle leer, dann DISPLAY_SUBTITLE prüfen
                    if (subtitle == null || subtitle.length() == 0) {
                        subtitle = FullPlayerFragment.this.metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                    }

                    // Wenn subtitle leer, dann leer setzen
                    if (subtitle == null || subtitle.length() <= 0) {
                        this.mHeaderTextView.setText(null);

                        // sonst subtitle setzen
                    } else {
                        this.mHeaderTextView.setText(subtitle);
                    }
                }

                // Teaser
                if (this.mTeaserTextView != null) {

                    // Zuerst direkt die Description,
                    CharSequence description = FullPlayerFragment.this.metadata.getDescription().getDescription();

                    // Wenn Description leer ist, dann METADATA_KEY_DISPLAY_DESCRIPTION prüfen
                    if (description == null || description.length() == 0) {
                        // Same fallback as the title and subtitle, using
                        // METADATA_KEY_DISPLAY_DESCRIPTION.
                        description = FullPlayerFragment.this.metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
                    }

                    // wenn Teaser leer, dann leer setzen
                    if (description == null || description.length() <= 0) {
                        this.mTeaserTextView.setText(null);

                        // sonst teaser setzen
                    } else {

                        // Uses the same tag and colour check as the title, so both texts are
                        // marked up the same way.
                        if (FullPlayerFragment.this.getContext() != null && FullPlayerFragment.this.getContext().getString(R.string.p4p_audio_highlighted_text_tag).length() > 0) {
                            com.obnomex.audio.utils.TextUtils.setTextWithTagColored(this.mTeaserTextView,
                                    description.toString(),
                                    FullPlayerFragment.this.getContext().getString(R.string.p4p_audio_highlighted_text_tag),
                                    FullPlayerFragment.this.getContext().getColor(R.color.p4p_audio_highlighted_text_tintColor));
                        } else {
                            this.mTeaserTextView.setText(description);
                        }
                    }
                }
            }

            // Normal shows each text that is not empty. Playlist and Search show the date line and
            // title when they have text, and the header and teaser not at all.
            switch (FullPlayerFragment.this.mCurrentState) {

                case Normal:
                    // Player, alle Textelemente, die Text haben, sichtbar
                    if (this.mDateTextView != null && this.mDateTextView.getText() != null && this.mDateTextView.getText().length() > 0) {
                        this.mDateTextView.setVisibility(View.VISIBLE);
                    } else if (this.mDateTextView != null) {
                        this.mDateTextView.setVisibility(View.GONE);
                    }

                    if (this.mHeaderTextView != null && this.mHeaderTextView.getText() != null && this.mHeaderTextView.getText().length() > 0) {
                        this.mHeaderTextView.setVisibility(View.VISIBLE);
                    } else if (this.mHeaderTextView != null) {
                        this.mHeaderTextView.setVisibility(View.GONE);
                    }

                    if (this.mTitleTextView != null && this.mTitleTextView.getText() != null && this.mTitleTextView.getText().length() > 0) {
                        this.mTitleTextView.setVisibility(View.VISIBLE);
                    } else if (this.mTitleTextView != null) {
                        this.mTitleTextView.setVisibility(View.GONE);
                    }

                    if (this.mTeaserTextView != null && this.mTeaserTextView.getText() != null && this.mTeaserTextView.getText().length() > 0) {
                        this.mTeaserTextView.setVisibility(View.VISIBLE);
                    } else if (this.mTeaserTextView != null) {
                        this.mTeaserTextView.setVisibility(View.GONE);
                    }
                    break;

                case Playlist:
                case Search:

                    // Playlist, nur Datum und Titel sichtbar, wenn sie Text haben
                    if (this.mDateTextView != null && this.mDateTextView.getText() != null && this.mDateTextView.getText().length() > 0) {
                        this.mDateTextView.setVisibility(View.VISIBLE);
                    } else if (this.mDateTextView != null) {
                        this.mDateTextView.setVisibility(View.GONE);
                    }

                    if (this.mHeaderTextView != null) {
                        this.mHeaderTextView.setVisibility(View.GONE);
                    }

                    if (this.mTitleTextView != null && this.mTitleTextView.getText() != null && this.mTitleTextView.getText().length() > 0) {
                        this.mTitleTextView.setVisibility(View.VISIBLE);
                    } else if (this.mTitleTextView != null) {
                        this.mTitleTextView.setVisibility(View.GONE);
                    }

                    if (this.mTeaserTextView != null && this.mTeaserTextView.getText() != null && this.mTeaserTextView.getText().length() > 0) {
                        this.mTeaserTextView.setVisibility(View.GONE);
                    } else if (this.mTeaserTextView != null) {
                        this.mTeaserTextView.setVisibility(View.GONE);
                    }
                    break;
            }

            // Runs on every bind, so the second control follows state changes that came through
            // updateItems.
            this.updateControlVisibility();
        }

    }

    /**
     * An entry in the adapter's flat list. Its type picks the layout, and its stable id lets
     * RecyclerView keep view holders across full rebinds. Single rows use fixed negative ids, -1
     * to -6, that differ from each other.
     */
    private static abstract class Row {

        public abstract long getStableId();

    }

    private static class QueueHeaderRow extends Row {

        @Override
        public long getStableId() {
            return -1l;
        }
    }

    private static class QueueEmptyRow extends Row {

        @Override
        public long getStableId() {
            return -3l;
        }

    }

    private static class PlaylistHeaderRow extends Row {

        @Override
        public long getStableId() {
            return -2l;
        }

    }

    /**
     * Wraps an article for the list. selected is true for a queue row and false for an
     * all-articles row, so the same article can appear in both sections.
     */
    private static class PlaylistRow extends Row {

        public PlayableItem item;
        public boolean selected;

        /**
         * Two rows are equal when they are in the same section and their items have equal guids.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PlaylistRow other = (PlaylistRow) obj;
            return this.selected == other.selected && this.item.getGuid().equals(other.item.getGuid());
        }

        @Override
        public int hashCode() {
            return this.item.hashCode();
        }

        @Override
        public long getStableId() {
            // Queue rows and all-articles rows can show the same PlayableItem at once, so the id
            // is doubled and queue rows get an odd id to keep the two apart. For example, item id
            // 5 gives 11 in the queue and 10 in the list below it. Without this, stable ids would
            // repeat and RecyclerView could mix up the two views.
            return this.selected ? (((long) this.item.getItemId() << 1) | 1) : ((long) this.item.getItemId() << 1);
        }
    }

    private static class EmptyRow extends Row {

        @Override
        public long getStableId() {
            return -6l;
        }

    }

    private static class InfoRow extends Row {

        @Override
        public long getStableId() {
            return -4;
        }

    }

    private static class PlayerRow extends Row {

        @Override
        public long getStableId() {
            return -5;
        }

    }

    /**
     * Holds the queue, all articles and the current search hits, and turns them into rows in
     * updateItems. It also connects the drag-and-swipe helper to queue rows and forwards attach
     * and detach to the view holders. searchResults is either a copy of all articles or the hits
     * found among them, in result order.
     */
    class PlaylistAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

        private final List<PlayableItem> queueItems = new ArrayList<>();
        private final List<PlayableItem> allItems = new ArrayList<>();
        private final List<PlayableItem> searchResults = new ArrayList<>();

        private final List<Row> rows = new ArrayList<>();

        private boolean searchLoading = false;

        public PlaylistAdapter() {
            // With stable ids, RecyclerView can match rows by getStableId across the frequent
            // notifyDataSetChanged calls instead of treating every row as new.
            this.setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            // Positions outside the rows give id 0.
            if (position < 0 || position >= this.rows.size())
                return 0;

            Row row = this.rows.get(position);
            return row.getStableId();
        }

        /**
         * Gives every item of a section the same section flag; the flag later chooses the stable
         * id and the controls in bind.
         */
        private List<PlaylistRow> wrapItems(List<PlayableItem> items, boolean selected) {
            List<PlaylistRow> wrappedItems = new ArrayList<>(items.size());
            for (PlayableItem item : items) {
                PlaylistRow row = new PlaylistRow();
                row.item = item;
                row.selected = selected;
                wrappedItems.add(row);
            }

            return wrappedItems;
        }

        /**
         * A null list copies all articles. Otherwise the hits are found by exact guid match, in
         * the order of the result list. For example, results ["b", "x", "a"] against articles a
         * and b give [b, a]. Guids not found are skipped, and a guid listed twice adds the article
         * twice. The rows are not rebuilt here; callers run updateItems.
         */
        public void filterSearchResults(List<String> searchResults) {
            this.searchResults.clear();
            if (searchResults == null) {
                this.searchResults.addAll(this.allItems);
            } else {

                for (String searchResult : searchResults) {

                    for (PlayableItem item : this.allItems) {
                        if (item.getGuid().equals(searchResult)) {
                            this.searchResults.add(item);
                            break;
                        }
                    }
                }
            }

        }

        /**
         * List.equals compares element by element, so an unchanged queue does no work. A null or
         * empty list clears the queue. Any change rebuilds the rows.
         */
        public void setQueueItems(List<PlayableItem> queueItems) {
            if (this.queueItems.equals(queueItems))
                return;

            this.queueItems.clear();
            if (queueItems != null && queueItems.size() > 0)
                this.queueItems.addAll(queueItems);

            this.updateItems();
        }

        public List<PlayableItem> getQueueItems() {
            return this.queueItems;
        }

        /**
         * An equal list keeps the current search filter. Any change resets the filter to all
         * articles, but the rows are rebuilt only when the caller runs updateItems.
         */
        public void setAllItems(List<PlayableItem> allItems) {
            if (this.allItems.equals(allItems))
                return;

            this.allItems.clear();
            if (allItems != null && allItems.size() > 0) {
                this.allItems.addAll(allItems);
            }

            // Filter zurücknehmen
            this.filterSearchResults(null);
        }

        /**
         * Rebinds only when the flag changes, so repeated calls with the same value cost nothing.
         */
        public void setSearchLoading(boolean searchLoading) {
            if (this.searchLoading != searchLoading) {
                this.searchLoading = searchLoading;
                this.notifyDataSetChanged();
            }
        }

        /**
         * Matches guids without case, unlike filterSearchResults, which needs an exact match.
         */
        public PlayableItem findItemByGuid(String mediaId) {
            if (mediaId == null) {
                return null;
            }

            for (PlayableItem item : this.allItems) {
                if (item.getGuid() != null && mediaId.equalsIgnoreCase(item.getGuid())) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Rebuilds every row from scratch. Unless the player is hidden, the info and player rows
         * come first. Outside Normal it adds the queue header, then either the queue rows or the
         * empty-queue row. When articles exist and are not hidden, it adds their header, the
         * search hits, and an empty row if there are none. In Playlist with the player shown, two
         * queue items and five articles, that gives 2 + 1 + 2 + 1 + 5 = 11 rows.
         */
        public synchronized void updateItems() {

            this.rows.clear();

            if (!FullPlayerFragment.this.hidePlayer) {
                this.rows.add(new InfoRow());
                this.rows.add(new PlayerRow());
            }

            if (FullPlayerFragment.this.mCurrentState != PlayerState.Normal) {
                this.rows.add(new QueueHeaderRow());

                // Füge Position für Queue ein.
                // Wenn es keine Einträge gibt, einen Empty Placeholder einfügen.
                if (this.queueItems.size() == 0) {
                    this.rows.add(new QueueEmptyRow());
                } else {
                    this.rows.addAll(this.wrapItems(this.queueItems, true)); // nur Queue anzeigen
                }

                if (this.allItems != null && this.allItems.size() > 0 && !FullPlayerFragment.this.hideAllArticles) {
                    this.rows.add(new PlaylistHeaderRow());

                    this.rows.addAll(this.wrapItems(this.searchResults, false)); // Alle verfügbaren Artikel bzw. Suchtreffer am Ende anzeigen

                    if (this.searchResults.size() == 0) {
                        this.rows.add(new EmptyRow());
                    }
                }
            }

            // TODO stattdessen lieber inkrementelle Updates nutzen
            this.notifyDataSetChanged();

        }

        /**
         * The layout resource id serves as the view type, so onCreateViewHolder can inflate the
         * type directly. Positions outside the rows give -1.
         */
        @Override
        public int getItemViewType(int position) {
            int res = -1;

            if (position >= 0 && position < this.rows.size()) {

                Row row = this.rows.get(position);

                if (row instanceof QueueEmptyRow) {
                    res = R.layout.p4p_audio_playlist_queue_empty_item;

                } else if (row instanceof QueueHeaderRow) {
                    res = R.layout.p4p_audio_playlist_queue_header_item;

                } else if (row instanceof PlaylistHeaderRow) {
                    res = R.layout.p4p_audio_playlist_header_item;

                } else if (row instanceof PlaylistRow) {
                    res = R.layout.p4p_audio_playlist_item;

                } else if (row instanceof PlayerRow) {
                    res = R.layout.p4p_audio_full_player_item;

                } else if (row instanceof InfoRow) {
                    res = R.layout.p4p_audio_full_info_item;

                } else if (row instanceof EmptyRow) {
                    res = R.layout.p4p_audio_empty_item;
                }

            }

            return res;
        }

        /**
         * Each layout gets its holder class, and any other type gets an item row holder. The
         * all-articles header row is bound to the search header holder.
         */
        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(viewType, parent, false);

            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == R.layout.p4p_audio_playlist_queue_empty_item) {
                viewHolder = new QueueEmptyViewHolder(view);

            } else if (viewType == R.layout.p4p_audio_playlist_queue_header_item) {
                viewHolder = new QueueHeaderViewHolder(view);

            } else if (viewType == R.layout.p4p_audio_playlist_header_item) {
                viewHolder = new SearchHeaderViewHolder(view);

            } else if (viewType == R.layout.p4p_audio_full_player_item) {
                viewHolder = new PlayerItemViewHolder(view);

            } else if (viewType == R.layout.p4p_audio_full_info_item) {
                viewHolder = new InfoContentItemViewHolder(view);

            } else if (viewType == R.layout.p4p_audio_empty_item) {
                viewHolder = new EmptyViewHolder(view);

            } else {
                viewHolder = new PlaylistItemViewHolder(view);
            }

            return viewHolder;
        }

        /**
         * updateState runs first for every holder, which refreshes the player and info rows. Then
         * the row's own data is applied: the item and section flag, the queue for the queue
         * header's total, the search hits for the search header's total, or the loading flag.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BaseViewHolder baseHolder = (BaseViewHolder) holder;
            baseHolder.updateState();

            if (baseHolder instanceof PlaylistItemViewHolder) {
                // Only item rows reach this holder type, so the cast matches what getItemViewType
                // chose for the same position.
                PlaylistRow row = (PlaylistRow) this.rows.get(position);
                ((PlaylistItemViewHolder) baseHolder).bind(row.item, row.selected);
            } else if (baseHolder instanceof QueueHeaderViewHolder) {
                ((QueueHeaderViewHolder) baseHolder).updateDuration(this.queueItems);
            } else if (baseHolder instanceof SearchHeaderViewHolder) {
                ((SearchHeaderViewHolder) baseHolder).updateDuration(this.searchResults);
            } else if (baseHolder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) baseHolder).setLoading(this.searchLoading);
            }

            // Ist der Player das letzte Element, dessen View verzögert nachbearbeiten, sonst die Mindesthöhe zurücksetzen
            View baseView = baseHolder.itemView;
            // When the player row is the last row, which happens in Normal with the player shown,
            // a FillHeightRunnable is posted after 200 ms for that row's view. Any other row has
            // its minimum height reset to 0, because recycled views keep a minimum height set
            // earlier.
            if (getItemCount() - 1 == position && baseHolder instanceof PlayerItemViewHolder) {
                FullPlayerFragment.this.mContentRecyclerView.postDelayed(new FillHeightRunnable(this, baseView), 200);

            } else if (baseView.getMinimumHeight() != 0) {
                baseView.setMinimumHeight(0);
            }
        }

        @Override
        public int getItemCount() {
            return this.rows.size();
        }

        /**
         * Part of the helper interface; it is null while the fragment is not attached to a
         * context.
         */
        @Override
        public Context getContext() {
            if (FullPlayerFragment.this.getContext() != null)
                return FullPlayerFragment.this.getContext();

            return null;
        }

        @Override
        public RecyclerView getRecyclerView() {
            return FullPlayerFragment.this.mContentRecyclerView;
        }

        /**
         * Returns -1 when there is no all-articles header, as in Normal or when articles are
         * hidden.
         */
        public int findHeaderPosition() {
            for (int i = 0; i < this.rows.size(); i++) {
                Row row = this.rows.get(i);
                if (row instanceof PlaylistHeaderRow) {
                    return i;
                }
            }

            return -1;
        }

        //region "Swipe gesten"

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            // All holders created by this adapter extend BaseViewHolder, so the cast holds, and
            // attach reaches the holder's own hook.
            BaseViewHolder baseViewHolder = (BaseViewHolder) holder;

            super.onViewAttachedToWindow(baseViewHolder);

            baseViewHolder.onAttach();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            BaseViewHolder baseViewHolder = (BaseViewHolder) holder;

            // The holder hook runs after the RecyclerView's own handling, so detachUi and keyboard
            // hiding happen when the view has already left the window.
            super.onViewDetachedFromWindow(baseViewHolder);

            baseViewHolder.onDetach();
        }

        /**
         * Only queue rows, the item rows with the section flag set, can be dragged or swiped;
         * headers, placeholders and all-articles rows refuse.
         */
        @Override
        public boolean canDragOrSwipe(int position) {
            // Nur Queue-Einträge können verschoben werden
            if (position >= 0 && position < this.rows.size()) {
                Row row = this.rows.get(position);

                if (row instanceof PlaylistRow) {
                    PlaylistRow pRow = (PlaylistRow) row;
                    return pRow.selected;
                }
            }

            return false;
        }

        /**
         * Moves only within the queue rows. zeroIndex is the position of the first item row, which
         * is the first queue row because queue rows come before all-articles rows. Adjacent swaps
         * move the row and the queue entry together. With zeroIndex 3, a move from 3 to 5 swaps
         * rows 3-4 and 4-5 and queue entries 0-1 and 1-2. The controller is then told to add the
         * item at queue index 2.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {

            // Prüfen, ob auf beiden Positionen gedropped werden darf, sonst keine Aktion verlaufen lassen
            if (!canDragOrSwipe(fromPosition) || !canDragOrSwipe(toPosition)) {
                return;
            }

            // Queue items können verschoben werden

            // Queue Index in den großen Array Index umwandeln
            int zeroIndex = 0;
            // Converts row positions to queue indexes by subtracting the position of the first
            // queue row.
            for (int i = 0; i < this.rows.size(); i++) {
                Row row = this.rows.get(i);

                if (row instanceof PlaylistRow) {
                    zeroIndex = i;
                    break;
                }
            }

            PlaylistRow row = (PlaylistRow) this.rows.get(fromPosition);

            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(this.rows, i, i + 1);
                    Collections.swap(this.queueItems, i - zeroIndex, i + 1 - zeroIndex);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(this.rows, i, i - 1);
                    Collections.swap(this.queueItems, i - zeroIndex, i - 1 - zeroIndex);
                }
            }
            // A single move notice covers the whole chain of swaps, since the rows between the two
            // positions shift by one place.
            this.notifyItemMoved(fromPosition, toPosition);

            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(row.item.getGuid()).build();
            MediaControllerCompat.getMediaController(FullPlayerFragment.this.getActivity())
                    .addQueueItem(description, toPosition - zeroIndex);
        }

        /**
         * Only queue rows can be swiped away. Only the row is removed here; queueItems keeps the
         * item until the next setQueueItems. The controller is then asked to remove the item from
         * the session queue by guid.
         */
        @Override
        public void onItemDismiss(int position) {
            // Queue items können geswiped werden
            if (!canDragOrSwipe(position)) {
                return;
            }

            PlaylistRow row = (PlaylistRow) this.rows.remove(position);

            this.notifyItemRemoved(position);

            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(row.item.getGuid()).build();
            MediaControllerCompat.getMediaController(FullPlayerFragment.this.getActivity())
                    .removeQueueItem(description);
        }
        //endregion
    }


}
