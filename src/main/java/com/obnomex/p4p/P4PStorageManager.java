/*
 * Keeps track of where the app stores its files. The main storage is the app's default external
 * files directory. The primary storage is a user-selectable directory whose root path is saved in
 * preferences; it falls back to the main storage when no path is saved. runStorageCheck checks
 * both storages, and ActivityStorageMonitor answers the resulting unmounted events with a failover
 * dialog. Changing the primary storage goes through an options dialog, then a mode dialog, then
 * PrimaryStorageMigrationLogic. That class switches the stored path, moves or deletes the old
 * ".zips" folder in the background, shows progress, rolls back on failure or cancel, and
 * re-initialises the zip download manager.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOp;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.InactiveZipDlManager;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class P4PStorageManager {
    /**
     * Preference key whose value is the root directory path of the chosen primary storage; while
     * it is absent, getPrimaryStorage returns the main storage.
     */
    public static final String PREF_PRIMARY_STORAGE_PATH = "prefP4PStoragePrimaryStoragePath";
    /**
     * Posted from doInBackground with the new Storage as data, after a move, delete or leave
     * migration succeeded.
     */
    public static final String EV_PRIMARY_STORAGE_CHANGED = "evP4PStoragePrimaryStorageChanged";
    /**
     * Posted with the migration task as data, just before the background part of a migration is
     * started.
     */
    public static final String EV_PRIMARY_STORAGE_WILL_CHANGE = "evP4PStoragePrimaryStorageWillChange";
    /**
     * Posted with null data by firePrimaryStorageNotMounted when the primary root is in any state
     * other than MEDIA_MOUNTED.
     */
    public static final String EV_PRIMARY_STORAGE_UNMOUNTED = "evP4PStoragePrimaryStorageUnmounted";
    /**
     * Posted with null data by fireMainStorageNotMounted when the external storage state is
     * anything but MEDIA_MOUNTED.
     */
    public static final String EV_MAIN_STORAGE_UNMOUNTED = "evP4PStorageMainStorageUnmounted";

    /**
     * A single failover dialog shared by every activity; the dismiss listener set in
     * showStorageUnavailableFailoverDialog resets it to null.
     */
    private static AlertDialog failoverDialog = null;
    /**
     * Created lazily by get(); the constructor also creates the main storage.
     */
    protected static P4PStorageManager mSingleton;
    /**
     * Cached primary storage, assigned by setPrimaryStorage or found by path matching in
     * getPrimaryStorage.
     */
    protected Storage mPrimaryStorage;
    /**
     * Created once by getMainStorage and returned from then on.
     */
    protected Storage mDefaultStorage;
    /**
     * The most recent migration started from the options dialog; this static field keeps a
     * reference to it while it runs.
     */
    protected static PrimaryStorageMigrationLogic mMigrationLogic;

    /**
     * Progress window for a migration: a description line, a progress bar and a files line. When
     * the dialog is cancellable it has one positive button, and that button cancels the file
     * operation.
     */
    static class MigrationProgressDialog implements DialogInterface.OnClickListener,DialogInterface.OnShowListener,DialogInterface.OnDismissListener {
        protected boolean cancellable;
        protected String title;
        protected TextView descriptionView;
        protected ProgressBar progressBar;
        protected PrimaryStorageMigrationLogic migrationLogic;
        protected TextView filesView;
        protected AlertDialog dialog;
        protected Button positiveButton;

        /**
         * The dialog is built immediately, so migrationLogic.getActivity() must return a live
         * activity at this point.
         */
        protected MigrationProgressDialog(PrimaryStorageMigrationLogic migrationLogic,String title,boolean cancellable){
            this.migrationLogic = migrationLogic;
            this.title = title;
            this.cancellable = cancellable;
            buildDialog();
        }

        protected void buildDialog(){
            // Inflated against a throwaway FrameLayout with attachToRoot false, so the layout
            // params of the root view are resolved without attaching it anywhere.
            View v = LayoutInflater.from(migrationLogic.getActivity()).inflate(R.layout.p4pstorage_migration_progress_dialog,
                    new FrameLayout(migrationLogic.getActivity()),false);
            descriptionView = (TextView)v.findViewById(R.id.p4pstorageMigrationDialogDescription);
            descriptionView.setText(title);
            progressBar = (ProgressBar)v.findViewById(R.id.p4pstorageMigrationDialogProgress);
            filesView = (TextView)v.findViewById(R.id.p4pstorageMigrationDialogFiles);
            //build the dialog
            AlertDialog.Builder b = new AlertDialog.Builder(migrationLogic.getActivity());
            b.setView(v);
            b.setTitle(R.string.p4pstorageMigrationScreenTitle);
            // Not cancelable and no touch-outside dismissal, so the cancel button and the code are
            // the only ways to close it.
            b.setCancelable(false);
            if(cancellable) {
               b.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);
            }
            b.setOnDismissListener(this);
            dialog = b.create();
            // The positive button exists only once the dialog is shown, so onShow is where it is
            // captured.
            dialog.setOnShowListener(this);
            dialog.setCanceledOnTouchOutside(false);
        }

        public void setFilesProgress(int done,int all){
            filesView.setText(filesView.getContext().getString(R.string.p4pstorageMigrationProgressFile,done,all));
        }


        /**
         * The units are whatever the caller passes; uiEvent passes kibibytes, and the state-4
         * branch passes file counts. The call also leaves indeterminate mode.
         */
        public void setBytesProgress(int done,int all){
            progressBar.setMax(all);
            progressBar.setProgress(done);
            progressBar.setIndeterminate(false);
            if(progressBar.getVisibility() != View.VISIBLE){
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * onActivityStopped sets dialog to null, so the next call rebuilds it against the activity
         * that is current at that time.
         */
        public void showDialog(){
            if(dialog != null){
                if(!dialog.isShowing()){
                    dialog.show();
                }
            }else{
                buildDialog();
                dialog.show();
            }
        }

        public void showIndeterminateProgress(){
            progressBar.setIndeterminate(true);
            if(progressBar.getVisibility() != View.VISIBLE){
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button is wired to this listener, and it exists only for
            // cancellable dialogs.
            if(which == DialogInterface.BUTTON_POSITIVE){
                migrationLogic.cancelAllChanges();
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // This stays null when the dialog was built without a cancel button.
            positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

        }
    }

    /**
     * Background task that runs a primary-storage change. The order is: initMigration, then the
     * mode dialog, then proceedWithMigration, then doInBackground on the zip download executor,
     * then onPostExecute. It listens to FileOp status events through EV to drive the progress
     * dialog. It also follows activity lifecycle callbacks, so the dialog moves to whichever
     * activity is resumed.
     */
    public static class PrimaryStorageMigrationLogic extends P4PAsyncTask<MigrationMode,Integer,MigrationResult> implements EvReceiver,Application.ActivityLifecycleCallbacks{
        /**
         * The status event object is created from the first event and updated by decode on later
         * ones; onActivityResumed clears it so that a replayed event builds a fresh one.
         */
        protected FileOp.EventData mFOP;
        protected FileOp mFileOp;
        /**
         * Filled in after the stat pass and used as the size and count arguments of
         * getFormattedMsg; they stay 0 until then.
         */
        protected long mMigrationDataSize = 0;
        protected int mMigrationFilesCount = 0;
        /**
         * Written on the UI thread in onPostExecute and read in uiEvent; once it is non-null, all
         * later status events are ignored.
         */
        protected volatile MigrationResult mMigrationStatus = null;
        protected MigrationProgressDialog mProgressDialog;
        /**
         * A weak reference, so a stopped activity is not held. It is replaced on every resume and
         * cleared when the tracked activity stops.
         */
        private WeakReference<Activity> activityRef;
        protected Storage mOld;
        protected Storage mNew;

        private long lastProgressBytes = 0L;

        /**
         * Progress codes for onProgressUpdate: -1 hides the bar, 0 makes it indeterminate, and any
         * other first value is the current progress, with the maximum in the second value.
         */
        public static final int HIDE_PROGRESS = -1;
        public static final int INDETERMINATE_PROGRESS = 0;
        public static final int MAX_PROGRESS = 10000;

        private void setProgressDescription(final String description){
            // Updates from the background thread are posted to the UI thread; when no activity is
            // tracked, the text change is dropped.
            final Activity activity = getActivity();
            if(activity == null){
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.descriptionView.setText(description);
                }
            });
        }

        /**
         * Synchronized so that concurrent cancel requests are serialised. Any throwable is
         * swallowed: mFileOp is still null before the stat pass starts, and the operation may
         * already have finished.
         */
        public synchronized void cancelAllChanges(){
            try{
                mFileOp.cancel(true);
            }catch (Throwable t){
                //operation is failing/stopped already or not started yet
            }
        }

        protected Activity getActivity(){
            return activityRef.get();
        }

        protected String getFormattedMsg(int id){
            // Looks up the string resource, then formats it with the storage names, size and file
            // count below.
            return getFormattedMsg(App.get().getString(id));
        }

        protected void initMigration(Activity activity,Storage old,Storage newS){
            // The fields must be set before the mode dialog is posted, because its text and the
            // later steps read mOld and mNew. The lifecycle callbacks registered here are removed
            // again in onPostExecute.
            mOld = old;
            mNew = newS;
            activityRef = new WeakReference<>(activity);
            App.get().registerActivityLifecycleCallbacks(this);
            p4pStorageOnInitPrimaryStorageMigration(mOld,mNew);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Each resumed activity becomes the UI target. The last status event is replayed so
            // that the rebuilt dialog shows the current progress instead of waiting for the next
            // update.
            activityRef = new WeakReference<>(activity);
            if(mFOP == null){
                return; //no file operation status received yet
            }
            Object[] data = mFOP.data;
            mFOP = null; //allow recreation of the event object
            uiEvent("eventFileCopyStatuUpdate",data); //re trigger state change event
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the tracked activity matters here. Its dialog is dismissed and dropped together
            // with the reference, so the window is not kept past the stop, and UI updates are
            // skipped until another activity resumes.
            if(activity == activityRef.get()){
                if(mProgressDialog != null && mProgressDialog.dialog != null){
                    if(mProgressDialog.dialog.isShowing()){
                        mProgressDialog.dialog.dismiss();
                    }
                    //the dialog belongs to the stopped activity, it is rebuilt for the next one
                    mProgressDialog.dialog = null;
                }
                activityRef.clear();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        public void p4pStorageOnInitPrimaryStorageMigration(final Storage mOld,final Storage mNew) {
            // When the old storage is missing or unmounted, there is nothing to move or delete, so
            // the data is left in place without asking the user.
            if(mOld == null || !mOld.isMounted()){ //NO dialog required here
                proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
            }else{
                //launch a dialog for the mode selection
                App.get().postOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setTitle(App.get().getString(R.string.p4pstorageChooseMigrationMode));
                        // The description is HTML, formatted with the old storage name as the
                        // first argument and the new one as the second.
                        b.setMessage(Html.fromHtml(String.format(App.get().getString(R.string.p4pstorageChooseMigrationModeDescription),
                                mOld.getDisplayedName(),mNew.getDisplayedName())));
                        b.setPositiveButton(getActivity().getString(R.string.p4pstorageMigrationMoveDataOpt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                proceedWithMigration(MigrationMode.MOVE_OLD_TO_NEW);
                                dialog.dismiss();
                            }
                        });
                        b.setNegativeButton(getActivity().getString(R.string.p4pstorageMigrationDeleteDataOpt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                proceedWithMigration(MigrationMode.DELETE_OLD);
                                dialog.dismiss();
                            }
                        });
                        b.setNeutralButton(getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
                                dialog.dismiss();
                            }
                        });
                        final AlertDialog dialog = b.create();
                        dialog.show();
                    }
                });
            }
        }

        public void p4pStorageOnPrimaryStorageMigrationDone(Storage mOld,
                                                                 Storage mNew,
                                                                 final MigrationResult result) {
            final Activity activity = getActivity();
            if(activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mProgressDialog != null && mProgressDialog.dialog != null && mProgressDialog.dialog.isShowing()){
                        mProgressDialog.dialog.dismiss();
                    }
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setCancelable(false);
                    // Every MigrationResult value has its own case; a successful move, delete or
                    // leave gets the success title, and the other results get the failed or
                    // canceled title.
                    switch (result){
                        case LEAVE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationLEAVE_OK));
                            break;
                        case DELETE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationDELETE_OK));
                            break;
                        case MOVE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_OK));
                            break;
                        case NEW_STORAGE_COULD_NOT_BE_SELECTED:
                            b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
                            break;
                        case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                            b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
                            break;
                        case CANCELED_CLEAN:
                            b.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_CLEAN));
                            break;
                        case CANCELED_DIRTY:
                            b.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_DIRTY));
                            break;
                    }
                    b.setPositiveButton("Ok",null);
                    AlertDialog d = b.create();
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                }
            });
            // Posted right after the result dialog has been queued on the UI thread, not after the
            // user closes it.
            EV.post("evAppInitDone",App.get().getState());
        }

        public MigrationResult p4pStorageRunPrimaryStorageDataMigration(Storage mOld,
                                                                             Storage mNew, MigrationMode mode) {
            if(mode == MigrationMode.LEAVE_OLD_UNTOUCHED){
                return MigrationResult.LEAVE_OK;
            }
            // Progress value 0 is INDETERMINATE_PROGRESS, so onProgressUpdate switches the bar to
            // indeterminate while the stat pass runs.
            publishProgress(0); //indeterminate progress
            setProgressDescription(getFormattedMsg(MigrationMode.MOVE_OLD_TO_NEW == mode
                    ? R.string.p4pstorageMigrationStepPrepare : R.string.p4pstorageMigrationStepPrepare));
            if (mode == MigrationMode.MOVE_OLD_TO_NEW) {
                final File oldZipsDir = new File(mOld.getRootDir(), ".zips");
                final File newZipsDir = new File(mNew.getRootDir(), ".zips");
                // The target ".zips" folder is created before the move operation is set up.
                newZipsDir.mkdirs();
                mFileOp = FileOp.createMove(oldZipsDir, newZipsDir);
                // From here on, FileOp status events reach uiEvent, which drives the progress
                // dialog.
                EV.register("eventFileCopyStatuUpdate",this);
                //keep 10 MB free on the target storage
                long saveSpaceLeft = mNew.getAvailSize() - 10 * 1024 * 1024;
                // Free space is read before the stat pass and kept with a 10 MiB margin. Example:
                // 500 MiB free gives 490 MiB, so a 495 MiB folder fails the check. When
                // getAvailSize returns -1, the margin makes the check fail for every size.
                boolean statuOK = mFileOp.runStat();
                mMigrationDataSize = mFileOp.getTotalSrcSize();
                mMigrationFilesCount = mFileOp.getTotalCount();
                // A stat pass cut short by a cancel ends here, and the operation itself never
                // runs.
                if(!statuOK && mFileOp.isCanceled()){
                    if(mFileOp.getState() == FileOp.STATE.CANCELED){
                        return MigrationResult.CANCELED_CLEAN;
                    }else if(mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }
                if (statuOK && saveSpaceLeft >= mFileOp.getTotalSrcSize()) {
                    // Move uses false for this FileOp setting, while delete uses true.
                    mFileOp.setCancelTopLevelOnly(false);
                    boolean moveOK = mFileOp.runOp();
                    if (moveOK) {
                        return MigrationResult.MOVE_OK;
                    }else if(mFileOp.getState() == FileOp.STATE.CANCELED){
                            return MigrationResult.CANCELED_CLEAN;
                    }else if(mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }
                // This result is also returned when the stat pass failed without a cancel, or when
                // the move failed in neither canceled state.
                return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
            } else if (mode == MigrationMode.DELETE_OLD) {
                // Delete mode has no free-space check; only the old folder is removed.
                File oldZipsDir = new File(mOld.getRootDir(), ".zips");
                mFileOp = FileOp.createDelete(oldZipsDir);
                EV.register("eventFileCopyStatuUpdate",this);
                boolean statuOK = mFileOp.runStat();
                if(!statuOK && mFileOp.isCanceled()){
                    if(mFileOp.getState() == FileOp.STATE.CANCELED){
                        return MigrationResult.CANCELED_CLEAN;
                    }else if(mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }
                mMigrationDataSize = mFileOp.getTotalSrcSize();
                mMigrationFilesCount = mFileOp.getTotalCount();
                mFileOp.setCancelTopLevelOnly(true);
                boolean deleteOk = mFileOp.runOp();
                if(deleteOk){
                    return MigrationResult.DELETE_OK;
                }else if(mFileOp.getState() == FileOp.STATE.CANCELED){
                    return MigrationResult.CANCELED_CLEAN;
                }else if(mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                    return MigrationResult.CANCELED_DIRTY;
                }
            }
            // Leave mode returns earlier, so this line is reached when a delete fails in neither
            // canceled state; that outcome is also reported as LEAVE_OK.
            return MigrationResult.LEAVE_OK; //unhandled case
        }


        /**
         * Runs on the UI thread from the mode dialog or directly from init. The progress dialog is
         * shown only for move and delete, because leave mode touches no files.
         */
        protected void proceedWithMigration(final MigrationMode mode){
            //setup progress dialog "PLEASE WAIT until migration is done..."
            switch(mode){
                case MOVE_OLD_TO_NEW:
                    setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare),true);
                    break;
                case LEAVE_OLD_UNTOUCHED:
                    break;
                case DELETE_OLD:
                    setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare),true);
                    break;
            }
            // PDF service tasks and zip downloads are asked to stop before the background work is
            // queued, and the will-change event goes out before any file is touched.
            PdfPPDService.requestCancelAllTasks(App.get());
            ZipDlManager.get().stopAllTasks();
            EV.post(EV_PRIMARY_STORAGE_WILL_CHANGE,this); //we notify that migration will start
            //this is a long running task
            executeOnZipDownloadExecutor(mode);
        }

        protected void setupProgressDialog(final String title, final boolean cancellable){
            // Posted to the UI thread. A dialog that is still showing is dismissed and replaced,
            // so only one progress dialog is visible at a time.
            final Activity activity = getActivity();
            if(activity == null){
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mProgressDialog != null && mProgressDialog.dialog != null && mProgressDialog.dialog.isShowing()){
                        mProgressDialog.dialog.dismiss();
                    }
                    mProgressDialog = new MigrationProgressDialog(PrimaryStorageMigrationLogic.this,title,cancellable);
                    mProgressDialog.showDialog();
                }
            });
        }

        @Override
        public boolean uiEvent(String evName, Object evData) {
            if(evName.equals("eventFileCopyStatuUpdate")){
                //on migration this updates will
                //a) update the description text
                //b) set the progress value and number of total/current files
                if(mMigrationStatus != null){
                    return false; //already done
                }
                Activity activity = activityRef.get();
                if(activity == null){
                    return true;
                }
                if(mFOP == null){
                    mFOP = new FileOp.EventData((Object[])evData);
                }
                if(!mFOP.decode((Object[])evData)){
                    return false;
                }
                switch (mFOP.state.ordinal()){
                    case 0:
                        mProgressDialog.showDialog();
                        if(mFOP.stateChanged){
                            //show indeterminate progress...
                            mProgressDialog.showIndeterminateProgress();
                        }
                        // During the stat pass the files line shows the byte total (cast to int)
                        // and the file total found so far.
                        mProgressDialog.setFilesProgress((int)mFOP.totalSize,mFOP.totalFiles);
                        return true;
                    case 1:
                        mProgressDialog.showDialog();
                        if(mFOP.stateChanged){
                            //describe task to be executed
                            setProgressDescription(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles));
                        }
                        mProgressDialog.setFilesProgress(mFOP.filesCopied,mFOP.totalFiles);
                        // Bytes are shifted right by 10 to get kibibytes, so the int values stay
                        // in range up to about 2 TiB. Example: 3,145,728 bytes processed becomes
                        // 3072.
                        mProgressDialog.setBytesProgress((int)(mFOP.sizeProcessed >> (long)10),(int)(mFOP.totalSize >> (long)10));
                        return true;
                    case 2:
                        mProgressDialog.showDialog();
                        if(mFOP.stateChanged){
                            setProgressDescription(getFormattedMsg(R.string.p4pstorageMigrationStepDelete));
                            //allow cancel in this state only if this is a delete only operation
                            mProgressDialog.positiveButton.setEnabled(mFOP.fileOp.getType() == FileOp.TYPE.DELETE);
                        }
                        mProgressDialog.setFilesProgress(mFOP.filesCopied,mFOP.totalFiles);
                        mProgressDialog.setBytesProgress((int)(mFOP.sizeProcessed >> (long)10),(int)(mFOP.totalSize >> (long)10));
                        return true;
                    case 4:
                        // On the first event of this state, the dialog is replaced by a new one
                        // without a cancel button.
                        if(mFOP.stateChanged){
                            //a new dialog without the cancel option
                            setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles),false);
                        }
                        //progress counts down the remaining files
                        int all = mFOP.totalFiles;
                        // The bar counts down the remaining files. Example: 40 files with 10
                        // processed shows 30 of 40 on both the files line and the bar.
                        int now = mFOP.totalFiles - mFOP.filesCopied;
                        mProgressDialog.setFilesProgress(now,all);
                        mProgressDialog.setBytesProgress(now,all);
                        return true;
                }
            }
            return false;
        }

        @Override
        protected final MigrationResult doInBackground(MigrationMode... params) {
            MigrationMode mode = params[0];
            boolean ok = P4PStorageManager.get().setPrimaryStorage(mNew);
            if(!ok){
                return MigrationResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;
            }
            MigrationResult result = p4pStorageRunPrimaryStorageDataMigration(mOld,mNew,mode);
            switch(result){
                case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                case CANCELED_DIRTY:
                case CANCELED_CLEAN:
                    //reset primary storage to its original value
                    P4PStorageManager.get().setPrimaryStorage(mOld);
                    break;
                case DELETE_OK:
                case MOVE_OK:
                case LEAVE_OK:
                    //we've changed primary storage
                    //init again the zip manager:
                    ZipDlManager.init(App.get().getApplicationContext(),mNew.getRootDir());
                    EV.post(EV_PRIMARY_STORAGE_CHANGED, mNew);
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
        }

        protected String getFormattedMsg(String base){
            // Format arguments in order: old storage name, new storage name, the formatted byte
            // total and the file count.
            return String.format(base,mOld.getDisplayedName(),mNew.getDisplayedName(),
                    TextUtils.formatSizeSmart(mMigrationDataSize),mMigrationFilesCount);
        }

        @Override
        protected void onPostExecute(MigrationResult migrationResult) {
            // On the UI thread: the lifecycle callbacks are removed, and the status is set before
            // the result dialog is shown, so later status events are ignored.
            App.get().unregisterActivityLifecycleCallbacks(this);
            mMigrationStatus = migrationResult;
            p4pStorageOnPrimaryStorageMigrationDone(mOld,mNew,migrationResult);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Any value other than -1 or 0 needs the maximum in values[1]. Every failure, such as
            // having no progress dialog, is swallowed so that progress reporting cannot break the
            // task.
            int now = values[0];
            try {
                if (now == HIDE_PROGRESS) {
                    mProgressDialog.progressBar.setVisibility(View.GONE);
                } else if (now == INDETERMINATE_PROGRESS) {
                    mProgressDialog.showIndeterminateProgress();
                } else {
                    int max = values[1];
                    mProgressDialog.setBytesProgress(now, max);
                }
            }catch(Throwable e){
            }
        }

    }

    /**
     * Watches storage on behalf of one activity. Between onStart and onStop it answers unmounted
     * events with the shared failover dialog. The custom texts replace the default strings
     * whenever they are set.
     */
    public static class ActivityStorageMonitor implements EvReceiver{
        protected boolean mStarted;
        protected WeakReference<Activity> mActivity;
        protected String mCustomMainMsgText;
        protected String mCustomPrimaryMsgText;
        protected String mCustomCloseBtnText;
        protected String mCustomChangeStorageText;

        protected ActivityStorageMonitor(Activity activity){
            mActivity = new WeakReference<Activity>(activity);
        }

        public void onStart(){
            // The listener is registered before the check runs, so that events posted by
            // runStorageCheck can reach this monitor.
            mStarted = true;
            EV.register(EV_MAIN_STORAGE_UNMOUNTED,this);
            EV.register(EV_PRIMARY_STORAGE_UNMOUNTED,this);
            if(P4PStorageManager.runStorageCheck()){ //the storage check fires the unmounted events registered above
                // When the current manager is an InactiveZipDlManager, it is initialised on the
                // primary storage and the init-done event is posted. A failover dialog that is
                // still open is dismissed, because both storages passed the check.
                if(ZipDlManager.get() instanceof InactiveZipDlManager){
                    //pre-init the zip dl manager with the primary storage
                    ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(),P4PStorageManager.get().getPrimaryStorage(true));
                    //here we finish with pre-init have to send the init done event here
                    AppState appState = App.get().getState();
                    if(appState != null) {
                        EV.post("evAppInitDone", appState);
                    }
                }
                if(failoverDialog != null){
                    failoverDialog.dismiss();
                }
            }else{
                //either main or primary storage is not available -- we have to destroy the dl manager
                ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(),null);
                //pre-init is done here
                AppState appState = App.get().getState();
                if(appState != null) {
                    EV.post("evAppInitDone", appState);
                }

            }
        }

        public void onStop(){
            // Only the flag is cleared; the EV registrations stay, so uiEvent returns false while
            // the activity is stopped.
            mStarted = false;
        }

        @Override
        public boolean uiEvent(String evName, Object evData) {
            if(!this.mStarted){
                return false;
            }
            if(evName.equals(EV_MAIN_STORAGE_UNMOUNTED)){
                final Activity activity = mActivity.get();
                if(activity == null){
                    return false;
                }
                String msg = mCustomMainMsgText == null ? activity.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp)
                        : mCustomMainMsgText;
                String closeBtnText = mCustomCloseBtnText == null ? activity.getString(R.string.p4pstorageUnmountedCloseTheApp) : mCustomCloseBtnText;
                showStorageUnavailableFailoverDialog(activity,msg,closeBtnText,null);
            }else if(evName.equals(EV_PRIMARY_STORAGE_UNMOUNTED)){
                //primary storage unavailable: offer to change the storage
                final Activity activity = mActivity.get();
                if(activity == null){
                    return false;
                }
                String msg = mCustomPrimaryMsgText == null ? activity.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp)
                        : mCustomPrimaryMsgText;
                String closeBtnText = mCustomCloseBtnText == null ? activity.getString(R.string.p4pstorageUnmountedCloseTheApp) : mCustomCloseBtnText;
                String changeStorage = mCustomChangeStorageText == null ? activity.getString(R.string.p4pstorageUnmountedChangeStorage) : mCustomChangeStorageText;

                showStorageUnavailableFailoverDialog(activity,msg,closeBtnText,changeStorage);
            }
            return mStarted;
        }

        /**
         * Passing null here or to the other setters brings back the default resource text.
         */
        public void setmCustomChangeStorageText(String mCustomChangeStorageText) {
            this.mCustomChangeStorageText = mCustomChangeStorageText;
        }

        public void setmCustomCloseBtnText(String mCustomCloseBtnText) {
            this.mCustomCloseBtnText = mCustomCloseBtnText;
        }

        public void setmCustomMainMsgText(String mCustomMainMsgText) {
            this.mCustomMainMsgText = mCustomMainMsgText;
        }

        public void setmCustomPrimaryMsgText(String mCustomPrimaryMsgText) {
            this.mCustomPrimaryMsgText = mCustomPrimaryMsgText;
        }
    }

    /**
     * A storage root together with its display name and matching cache directory. It is an inner
     * class, so isPrimary and setupMatchingCacheDir can reach the manager's storages.
     */
    public class Storage {
        File rootDir;
        String displayedName;
        File cacheRootDir;
        protected Storage(File rootDir, String displayedName){
            this.rootDir = rootDir;
            this.displayedName = displayedName;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || Storage.class != obj.getClass()) {
                return false;
            }
            Storage other = (Storage)obj;
            if(rootDir != null && other.rootDir != null && rootDir.equals(other.rootDir)){
                return true;
            }
            return false;
        }

        public long getAvailSize(){
            // Returns -1 when the file system cannot be queried.
            return getAvailFsSize(rootDir);
        }

        public File getCacheRootDir() {
            return cacheRootDir;
        }

        public String getDisplayedName() {
            return displayedName;
        }

        public File getRootDir() {
            return rootDir;
        }

        public long getTotalSize(){
            return getTotalFsSize(rootDir);
        }

        @Override
        public int hashCode() {
            // Matches equals: a null root hashes to 0 and is never equal to another instance.
            return rootDir == null ? 0 : rootDir.hashCode();
        }

        public boolean isAccessible(){
            if(rootDir == null){
                return false;
            }
            return rootDir.canRead() && rootDir.canWrite();
        }

        public boolean isMounted(){
            if(rootDir == null){
                return false;
            }
            // Only the MEDIA_MOUNTED state counts, so other states, such as read-only media, are
            // reported as not mounted.
            return EnvironmentCompat.getStorageState(rootDir).equals(Environment.MEDIA_MOUNTED);
        }

        public boolean isPrimary(){
            // The primary storage is read without firing unmounted events.
            return this.equals(getPrimaryStorage(false));
        }

        public void setupMatchingCacheDir(File[] caches){
            //get the mount folder
            File mount = rootDir == null ? null : rootDir.getParentFile();
            if(mount == null){
                this.cacheRootDir = getMainStorage(false).getCacheRootDir();
                return;
            }
            for (int i = 0; i < caches.length; i++) {
                if(caches[i] != null && caches[i].getParentFile() != null && caches[i].getParentFile().equals(mount)){
                    this.cacheRootDir = caches[i];
                    break;
                }
            }
        }
    }

    /**
     * Chosen in the mode dialog; leave mode is also used without asking when the old storage is
     * unavailable.
     */
    static enum MigrationMode{
        LEAVE_OLD_UNTOUCHED,
        MOVE_OLD_TO_NEW,
        DELETE_OLD,
    }

    /**
     * Each value selects its own title and message in p4pStorageOnPrimaryStorageMigrationDone.
     */
    static enum MigrationResult{
        MOVE_OK,
        DELETE_OK,
        LEAVE_OK,
        NEW_STORAGE_COULD_NOT_BE_SELECTED,
        MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,
        CANCELED_CLEAN,
        CANCELED_DIRTY,
    }

    /**
     * The main storage is created eagerly so that it is cached from the first get() on.
     */
    protected P4PStorageManager(){
        getMainStorage(false);
    }

    public static ActivityStorageMonitor createMonitor(Activity activity){
        return new ActivityStorageMonitor(activity);
    }

    public static boolean fireMainStorageNotMounted(){
        // Returns true, after posting the event, only when the external storage is not mounted.
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED)){
            EV.post(EV_MAIN_STORAGE_UNMOUNTED, null);
            return true;
        }
        return false;
    }

    public static boolean firePrimaryStorageNotMounted(File primaryRootDir){
        // Same check as for the main storage, but for the given directory's state.
        String state = EnvironmentCompat.getStorageState(primaryRootDir);
        if(!state.equals(Environment.MEDIA_MOUNTED)){
            EV.post(EV_PRIMARY_STORAGE_UNMOUNTED, null);
            return true;
        }
        return false;
    }

    //**************************************** STATIC METHODS ****************************************//

    public static P4PStorageManager get() {
        // Not synchronized; the first caller creates the instance.
        if(mSingleton == null){
            mSingleton = new P4PStorageManager();
        }
        return mSingleton;
    }

    /**
     * retrieves the available file system size (in bytes) for the given directory
     * @param rootDir
     * @return
     */
    public static long getAvailFsSize(File rootDir){
        try{
            // Free bytes are the available blocks times the block size. Example: 262,144 blocks of
            // 4096 bytes gives 1 GiB. A null directory or any StatFs failure yields -1.
            StatFs fs = new StatFs(rootDir.getAbsolutePath());
            long blockSize = fs.getBlockSizeLong();
            long freeBlocks = fs.getAvailableBlocksLong();
            return freeBlocks * blockSize;
        }catch(Throwable e){
            //not available
            return -1;
        }
    }

    public static long getTotalFsSize(File rootDir){
        try{
            // Total bytes are the block count times the block size, with -1 when the query fails.
            StatFs fs = new StatFs(rootDir.getAbsolutePath());
            long blockSize = fs.getBlockSizeLong();
            long totalBlocks = fs.getBlockCountLong();
            return totalBlocks * blockSize;
        }catch(Throwable e){
            //not available
            return -1;
        }
    }

    /**
     * checks both, main and primary storage status; if those are not mounted the unmounted events are fired
     * @return
     */
    public static boolean runStorageCheck(){
        // The main storage is checked first, and a failure there returns before the primary is
        // examined. A storage that is mounted but not readable and writable fails without posting
        // any event.
        P4PStorageManager mgr = P4PStorageManager.get();
        Storage main = mgr.getMainStorage(true);
        if(main == null || !main.isMounted() || !main.isAccessible()){
            return false;
        }
        Storage primary = P4PStorageManager.get().getPrimaryStorage(true);
        if(primary == null || !primary.isMounted() || !primary.isAccessible()){
            return false;
        }
        return true;
    }

    public static void showStorageUnavailableFailoverDialog(final Activity activity,final String msg,final String positiveLabel,final String neutralLabel){
        //show a failover dialog, and finish the activity after clicking on the button
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(failoverDialog != null && failoverDialog.isShowing()){
                        if(failoverDialog.getContext().equals(activity)){
                            //we are already showing a dialog for this activity
                            return;
                        }
                        failoverDialog.dismiss();
                    }
                }catch(Throwable e){
                }
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setCancelable(false);
                b.setMessage(msg);
                b.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button always finishes the activity.
                        activity.finish();
                    }
                });
                if(neutralLabel != null) {
                    // The change-storage button appears only when a label is given and the
                    // activity is a P4PActivity in the app process.
                    if(activity instanceof P4PActivity && GlobalAppMonitor.isInAppProcess(activity)){
                        b.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                P4PStorageManager.get().showStandardStorageOptionsDialog(activity);
                            }
                        });
                    }
                }
                b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Cleared only when the dismissed dialog is still the current one, so a
                        // replacement that is already assigned is kept.
                        if(dialog == failoverDialog){
                            failoverDialog = null;
                        }
                    }
                });
                AlertDialog dialog = b.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                failoverDialog = dialog;
            }
        });
    }

    //**************************************** NON STATIC METHODS **************************************//

    public Storage[] getAvailableFileStorages(boolean primaryCheckEnabled) { //this should report all available storages
        // Builds one Storage per external files directory the platform reports, including
        // unmounted ones. The main storage keeps its name; each other storage is named with its
        // index, so the second entry gets index 1. Cache directories are paired through
        // setupMatchingCacheDir.
        File[] caches = ContextCompat.getExternalCacheDirs(App.get());
        File[] dirs = ContextCompat.getExternalFilesDirs(App.get(),null);
        Storage[] ret = new Storage[dirs.length];
        Storage defaultS = getMainStorage(primaryCheckEnabled);
        File defStoPath = defaultS == null ? null : defaultS.getRootDir();
        for (int i = 0; i < dirs.length; i++) {
            //the main storage keeps its name, all other storages are named as external sdcards
            String displayedName = defStoPath != null && defStoPath.equals(dirs[i]) ? defaultS.getDisplayedName()
                    : App.get().getString(R.string.p4pstorageExternalSdcardName, i).trim();
            ret[i] = new Storage(dirs[i],displayedName);
            ret[i].setupMatchingCacheDir(caches);
        }
        return ret;
    }

    public Storage getMainStorage(boolean checkAndFireNotfy){
        // With checking on, an unmounted main storage posts its event and returns null instead of
        // the cached object.
        if(checkAndFireNotfy){
            if(fireMainStorageNotMounted()){
                return null;
            }
        }
        Storage ret = mDefaultStorage;
        if(ret != null){
            return ret;
        }
        //create the default storage on first use
        File path = App.get().getExternalFilesDir(null);
        File cacheDir = App.get().getExternalCacheDir();
        // The display name depends on whether the platform's external storage is removable.
        String displayedName = Environment.isExternalStorageRemovable() ?App.get().getString(R.string.p4pstorageExternalSdcardName,0).trim()
                : App.get().getString(R.string.p4pstorageInternalSdcardName);
        mDefaultStorage = new Storage(path,displayedName);
        mDefaultStorage.cacheRootDir = cacheDir;
        return mDefaultStorage;
    }

    public Storage getPrimaryStorage(boolean checkAndFireNotfy) {
        // With no saved path, the main storage is primary, and the same check flag applies to it.
        String path = App.getPreferences().getString(PREF_PRIMARY_STORAGE_PATH,null);
        if(path == null){
            return getMainStorage(checkAndFireNotfy);
        }
        //primary storage path is set..
        File primaryRootPath = new File(path);
        //the storage is not guaranteed to be mounted, so its status is checked before it is used
        if(checkAndFireNotfy && firePrimaryStorageNotMounted(primaryRootPath)){
            return null;
        }
        // The search runs only while nothing is cached. It matches a mounted storage whose root
        // equals the saved path, and the result stays null when no such storage exists.
        if(mPrimaryStorage == null) {
            Storage[] storages = getAvailableFileStorages(checkAndFireNotfy);
            for (int i = 0; i < storages.length; i++) {
                if(storages[i] != null && storages[i].isMounted() && storages[i].getRootDir().equals(primaryRootPath)){
                    mPrimaryStorage = storages[i]; //match
                    break;
                }
            }
        }
        return mPrimaryStorage;
    }

    /**
     * returns true if there is not enough space available on the primary storage for downloading the given pdf
     * @param pdf
     * @return
     */
    public boolean insufficientDiskSpace(PdfDocument pdf){
        // Needs twice the PDF size plus half again, which is 2.5 times the size. Example: a 100 MB
        // PDF needs 250 MB, so 240 MB free returns true. When the primary is missing or
        // inaccessible the result is false; when free space is -1 it is true.
        Storage primS = getPrimaryStorage(true);
        if(primS != null && primS.isAccessible()){
            long size = pdf.getPdfSize();
            long requiredSpace = size << 1; //for data processing plus the additional quota
            long availSpace = primS.getAvailSize();
            return availSpace < (requiredSpace + (size >> 1));
        }
        return false;
    }

    /**
     * method tests  whether there are multiple file storage options available for the app
     * @return
     */
    public boolean multipleFileStorageOptionsAvailable(){
        // Counts every reported files directory, mounted or not.
        Storage[] options = getAvailableFileStorages(false);
        return options != null && options.length > 1;
    }

    public boolean setPrimaryStorage(Storage newPrimary) {
        // An invalid storage returns false and leaves both the cached primary and the saved path
        // as they were.
        if(newPrimary == null || !newPrimary.isMounted() || !newPrimary.isAccessible()){
            return false;
        }
        mPrimaryStorage = newPrimary;
        String newPrimaryPath = newPrimary.getRootDir().getPath();
        // commit writes the preference synchronously, so the path is saved before the method
        // returns.
        App.editPreferences().putString(PREF_PRIMARY_STORAGE_PATH,newPrimaryPath).commit();
        return true;
    }

    public void showStandardStorageOptionsDialog(final Activity activity) {
        // Cancel closes the dialog and re-runs the storage check. Apply starts a new migration
        // from the current primary to the selected storage.
        AlertDialog.Builder d = new AlertDialog.Builder(activity);
        final StdSorageOptionsDialogView view = new StdSorageOptionsDialogView(activity);
        d.setView(view.getView());
        d.setNegativeButton(R.string.p4pstorageChooseOptionScreenCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //run the storage check to fire the storage notifications (and show a failover dialog if needed)
                P4PStorageManager.runStorageCheck();
            }
        });
        d.setPositiveButton(R.string.p4pstorageChooseOptionScreenApply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mMigrationLogic = new PrimaryStorageMigrationLogic();
                mMigrationLogic.initMigration(activity,view.mCurrPrimaryStorage, view.mSelectedStorage);
            }
        });
        d.setTitle(R.string.p4pstorageChooseOptionScreenTitle);
        AlertDialog dialog = d.create();
        // setDialog must come before show, so that onShow runs and disables the apply button.
        view.setDialog(dialog);
        Storage[] options = getAvailableFileStorages(false);
        view.setStorageOptions(options);
        dialog.show();
    }

    /**
     * Content of the storage options dialog; each radio button carries its Storage as its tag.
     */
    public class StdSorageOptionsDialogView implements DialogInterface.OnShowListener,
            RadioGroup.OnCheckedChangeListener {
        protected Context mCtx;
        protected AlertDialog mDialog;
        protected RadioGroup mRadioGroup;
        protected View mView;
        protected Button mApplyButton;
        protected Storage mCurrPrimaryStorage;
        protected Storage mSelectedStorage;

        public StdSorageOptionsDialogView(Context ctx) {
            mCtx = ctx;
            mView = LayoutInflater.from(ctx).inflate(R.layout
                    .p4pstorage_manager_options_dialog, new FrameLayout
                    (ctx), false);
            mView.setTag(this);
            mRadioGroup = (RadioGroup) mView.findViewById(R.id
                    .p4pstorageDialogRadioGroup);
            // Read without firing events, so it may be null when no saved path matches a mounted
            // storage.
            mCurrPrimaryStorage = getPrimaryStorage(false); //current primary storage
            mSelectedStorage = mCurrPrimaryStorage; //initially the current primary storage is selected
        }

        public View getView() {
            return mView;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            // Scans every child for the checked button. Apply is enabled only when the choice
            // differs from the current primary, and always when there is no current primary.
            for (int childIndex = 0; childIndex < group.getChildCount(); childIndex++) {
                RadioButton rb = (RadioButton)group.getChildAt(childIndex);
                if (rb.isChecked()) {
                    mSelectedStorage = (Storage) rb.getTag();
                }
            }
            if(mCurrPrimaryStorage != null && mCurrPrimaryStorage.equals(mSelectedStorage)){
                mApplyButton.setEnabled(false);
            }else {
                mApplyButton.setEnabled(true);
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            mApplyButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Disabled on show, so applying the already active storage is impossible until another
            // option is picked.
            mApplyButton.setEnabled(false);
        }

        protected void setDialog(AlertDialog dialog){
            mDialog = dialog;
            mDialog.setOnShowListener(this);
        }

        public void setStorageOptions(Storage[] options) {
            // Builds one radio button per storage. Unmounted or inaccessible entries are disabled;
            // the others show total and free sizes and mark the active one.
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < options.length; i++) {
                Storage storage = options[i];
                // The builder is cleared for each storage so that labels do not run together.
                b.setLength(0);
                b.trimToSize();
                b.append(storage.getDisplayedName());
                AppCompatRadioButton rb = new AppCompatRadioButton(mCtx);
                if(!storage.isMounted() || !storage.isAccessible()){
                    b.append(" ( NOT MOUNTED )");
                    rb.setEnabled(false);
                }else {
                    b.append(" ( " + TextUtils.formatSizeSmart(storage.getTotalSize()) + " total / "
                            + TextUtils.formatSizeSmart(storage.getAvailSize()) + " free )");
                    if(storage.equals(mCurrPrimaryStorage)){
                        b.append(" - ACTIVE");
                    }
                    rb.setEnabled(true);
                }
                rb.setTag(storage);
                rb.setText(b.toString());
                mRadioGroup.addView(rb);
                // The initial check is set before the listener is attached, so it does not trigger
                // onCheckedChanged.
                if(storage.isPrimary()){
                    rb.setChecked(true);
                }
            }
            mRadioGroup.setOnCheckedChangeListener(this);
        }
    }
}
