/*
 * Mirrors a source path as a tree of `FileNode`s, then copies, moves or deletes it while posting
 * throttled progress events through `EV`. A factory method returns null when the source does not
 * exist. `runStat` must run first: it walks the source and builds `mRoot`, and it sets the file
 * count, directory count and byte totals. `runOp` then performs the copy phase for `COPY` and
 * `MOVE` and the source-delete phase for `MOVE` and `DELETE`, driven by the shared counters and
 * `mState`. Another thread may call `cancel`, which sets an atomic flag that every node checks; a
 * copy canceled with backup is undone by `runOp`, which deletes the destination.
 */
package com.obnomex.util;

import com.obnomex.events.EV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class  FileOp  {
    /**
     * Event name under which `reportProgress` posts its six-value payload; `EventData` decodes
     * that payload on the receiving side.
     */
    public static final String EV_FILE_COPY_STATUS_UPDATE = "eventFileCopyStatuUpdate";
    /**
     * Size charged to each directory in totals and progress, so directories move the byte counts
     * forward even though they hold no data of their own.
     */
    public static final int EMPTY_DIR_SIZE = 4096;

    public enum TYPE {
        STAT,
        COPY,
        MOVE,
        DELETE
    }

    public enum STATE {
        CALCULATING,
        COPY,
        DELETE,
        DONE,
        REVERT,
        CANCELED,
        CANCELED_DIRTY
    }
    protected File mRootSrc;
    protected File mRootDst;
    protected TYPE mType;
    protected STATE mState;
    /**
     * The totals are filled by `runStat`; the processed counters restart from zero at each phase,
     * at revert and at cancel.
     */
    protected int mTotalFilesCount;
    protected int mTotalDirsCount;
    protected int mFilesProcessed;
    protected int mDirsProcessed;
    protected long mTotalFilesSize;
    protected long mFileSizeProcessed;
    /**
     * Root of the tree built by `runStat`; `runOp` refuses to run while it is null.
     */
    protected FileNode mRoot;
    /**
     * Atomic so that `cancel` on another thread is seen by the worker thread's `checkCanceled`.
     */
    protected AtomicBoolean mCanceled;
    protected boolean mCancelTopLevelOnly;

    /**
     * Receiver-side view of a progress event, with the fields in the order `reportProgress` posts
     * them.
     */
    public static class EventData {
        public Object[] data;
        public FileOp fileOp;
        public STATE state;
        public int totalFiles;
        public int filesCopied;
        public long totalSize;
        public long sizeProcessed;
        public boolean stateChanged;
        
        public EventData(Object[] data) {
            decode(data);
        }
        
        /**
         * Returns false on any bad index or cast; fields assigned before the failure keep their
         * new values.
         */
        public boolean decode(Object[] data) {
            try {
                this.data = data;

                fileOp = (FileOp)data[0];
                // Compares the state from the previous decode on this instance with the new one,
                // so the first decode of a non-null state reports true because `state` starts as
                // null.
                stateChanged = state != (state = (STATE)data[1]);

                totalFiles = (int)data[2];
                filesCopied = (int)data[3];

                totalSize = (long)data[4];
                sizeProcessed = (long)data[5];

                return true;
            } catch(Throwable e) {
            }
            return false;
        }

        @Override
        public String toString() {
            return "EventData{" +
                    "data=" + Arrays.toString(data) +
                    ", fileOp=" + fileOp +
                    ", state=" + state +
                    ", totalFiles=" + totalFiles +
                    ", filesCopied=" + filesCopied +
                    ", totalSize=" + totalSize +
                    ", sizeProcessed=" + sizeProcessed +
                    ", stateChanged=" + stateChanged +
                    '}';
        }
    }
    
    /**
     * Posts at most one event per 100 ms while the state stays the same, but always posts on a
     * state change. Example: still in `COPY` and 50 ms after the last post, the call is dropped;
     * after moving to `DONE`, it is sent at once.
     */
    protected final void reportProgress(int totalFiles, int filesCopied, long totalSize, long sizeProcessed) {
        long curTime = System.currentTimeMillis();
        if(lastReportedState == mState && (curTime - lastReportTime) <= 100) {
            return; //limit output
        }
        lastReportTime = curTime;
        
        EV.post(EV_FILE_COPY_STATUS_UPDATE, this, (lastReportedState = mState), totalFiles, filesCopied, totalSize, sizeProcessed);
    }
    
    /**
     * Throttle bookkeeping used only by `reportProgress`.
     */
    long lastReportTime = 0;
    STATE lastReportedState = null;


    /**
     * Clears only the processed counters; the totals from `runStat` stay, so progress can be
     * measured again against the same totals.
     */
    private void resetCounters() {
        mFilesProcessed = 0;
        mDirsProcessed = 0;
        mFileSizeProcessed = 0L;
    }

    protected FileOp(File src, File dst, TYPE type) {
        mTotalFilesCount = mTotalDirsCount = mFilesProcessed = mDirsProcessed = 0;
        mTotalFilesSize = mFileSizeProcessed = 0L;
        mRootSrc = src;
        mRootDst = dst;
        mType = type;

        mCanceled = new AtomicBoolean(false);
        mCancelTopLevelOnly = false;
    }

    /**
     * The factory methods return null instead of an operation when the source is missing; `STAT`
     * and `DELETE` carry no destination.
     */
    public static FileOp createCopy(File src, File dst) {
        return !src.exists() ? null : new FileOp(src, dst, TYPE.COPY);
    }

    public static FileOp createDelete(File src) {
        return !src.exists() ? null : new FileOp(src, null, TYPE.DELETE);
    }

    public static FileOp createMove(File src, File dst) {
        return !src.exists() ? null : new FileOp(src, dst, TYPE.MOVE);
    }

    public static FileOp createStat(File src) {
        return !src.exists() ? null : new FileOp(src, null, TYPE.STAT);
    }

    /**
     * One node per source entry, built recursively, with `dstFile` being the matching path under
     * the destination root.
     */
    private class FileNode {
        final File srcFile;
        final File dstFile;
        final boolean isDirectory;
        final long size;

        final FileNode parent;
        FileNode[] children;

        /**
         * These flags record what this node last saw or did on disk, and `revert` relies on
         * `dstExists` as set by `copy`.
         */
        boolean srcExists;
        boolean dstExists;

        // With mCancelTopLevelOnly set, only nodes directly below the root abort on cancel
        private void checkCanceled() throws IOException {
            if (FileOp.this.mCanceled.get()) {
                if (mCancelTopLevelOnly && parent != FileOp.this.mRoot)
                    return;
                throw new IOException("Canceled");
            }
        }

        /**
         * Builds the whole subtree depth-first and checks for cancel before each node, so a cancel
         * during calculation aborts the build with an `IOException`.
         */
        protected FileNode(FileNode parent, File srcFile, File dstFile) throws IOException {
            checkCanceled();

            this.parent = parent;
            this.srcFile = srcFile;
            this.dstFile = dstFile;

            this.isDirectory = srcFile.isDirectory();

            if (this.isDirectory) {
                File[] children = this.srcFile.listFiles();
                this.children = new FileOp.FileNode[children.length];

                for (int i = 0; i < children.length; i++) {
                    final File f = children[i];
                    if (f.isDirectory()) {
                        File dstDir = new File(this.dstFile, f.getName());
                        this.children[i] = new FileNode(this, f, dstDir);
                    } else {
                        File dstChild = new File(this.dstFile, f.getName());
                        this.children[i] = new FileNode(this, f, dstChild);
                    }
                }

                // The directory is counted only after all of its children, so totals grow
                // bottom-up. Example: two files of 1000 bytes in one directory give a total size
                // of 2000 + 4096 = 6096.
                this.size = EMPTY_DIR_SIZE;
                mTotalDirsCount++;
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);

            } else {
                this.size = this.srcFile.length();
                mTotalFilesSize += this.size;
                mTotalFilesCount++;
            }
        }

        /**
         * A directory is created before its children are copied and is counted only after them; a
         * failing child stops the whole walk by throwing.
         */
        public void copy() throws IOException {
            checkCanceled();
            if (this.isDirectory) {
                // A destination directory that already exists is reused rather than treated as an
                // error.
                this.dstExists = this.dstFile.exists();
                if (!this.dstExists) {
                    this.dstExists = this.dstFile.mkdir();
                }
                if (!this.dstExists) {
                    throw new IOException("Unable to create: " + this.dstFile.getAbsolutePath());
                }
                for (int i = 0; i < this.children.length; i++) {
                    this.children[i].copy();
                }
                mDirsProcessed++;
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());

            } else {

                File src = this.srcFile;
                File dst = this.dstFile;

                boolean savedOK = false;
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    // `FileOutputStream` truncates any existing destination, so existing content
                    // is overwritten.
                    if (!dst.exists()) {
                        dst.createNewFile();
                    }

                    fos = new FileOutputStream(dst);
                    fis = new FileInputStream(src);

                    // Copies in 64 KiB chunks; `readFully` returns 0 or -1 only at end of stream,
                    // which ends the loop.
                    final byte BUFFRE[] = new byte[64 * 1024];
                    int cnt = readFully(fis, BUFFRE);

                    while (cnt > 0) {
                        fos.write(BUFFRE, 0, cnt);
                        cnt = readFully(fis, BUFFRE);
                    }
                    savedOK = true;
                } catch (Throwable e) {
                } finally {
                    if (fis != null) try {
                        fis.close();
                    } catch (Throwable e2) {
                    }
                    if (fos != null) try {
                        fos.flush();
                    } catch (Throwable e2) {
                    }
                    if (fos != null) try {
                        fos.close();
                    } catch (Throwable e2) {
                    }
                }

                // Any failure inside the copy is caught above and surfaces here as one
                // `IOException`, after the streams have been closed.
                this.dstExists = savedOK;
                if (!savedOK) {
                    throw new IOException("Unable to copy: " + this.srcFile.getAbsolutePath()
                            + " to " + this.dstFile.getAbsolutePath());
                }

                mFileSizeProcessed += this.size;
                mFilesProcessed++;
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        /**
         * Undoes a copy in post-order so each directory is empty before it is removed. Nodes that
         * are already absent still count as processed, so progress can reach its total.
         */
        public void revert() throws IOException {
            checkCanceled();
            File target;
            if (this.isDirectory) {
                this.dstExists = this.dstFile.exists();
                if (!this.dstExists) {
                    mDirsProcessed++;
                    return;
                }

                for (int i = 0; i < this.children.length; i++) {
                    this.children[i].revert();
                }

                if (deleteFile(this.dstFile)) {
                    this.dstExists = false;
                    mDirsProcessed++;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());

            } else {

                target = this.dstFile;
                // A file is deleted only if this node's copy succeeded (`dstExists` true), so a
                // destination file that `copy` never wrote stays untouched.
                this.dstExists = this.dstExists && target.exists();
                if (!this.dstExists) {
                    mFilesProcessed++;
                    return;
                }

                final long size = target.length();
                if (deleteFile(target)) {
                    this.dstExists = false;
                    mFilesProcessed++;
                    mFileSizeProcessed += size;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        /**
         * Turns any exception from `File.delete` into a false result, so callers just skip the
         * counters for that node.
         */
        protected final boolean deleteFile(File file) {
            try {
                return file.delete();
            } catch (Throwable e) {
            }
            return false;
        }

        /**
         * Deletes the source in post-order. A directory is removed last, and only if it has been
         * emptied, because `File.delete` fails on non-empty directories.
         */
        public void delete() throws IOException {
            checkCanceled();
            File target;

            if (this.isDirectory) {
                this.srcExists = this.srcFile.exists();
                if (!this.srcExists) {
                    return;
                }

                for (int i = 0; i < this.children.length; i++) {
                    this.children[i].delete();
                }

                // If a child could not be deleted, this delete fails and the directory is neither
                // counted nor marked gone.
                if (deleteFile(this.srcFile)) {
                    this.srcExists = false;
                    mDirsProcessed++;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());

            } else {

                target = this.srcFile;
                this.srcExists = target.exists();
                if (!this.srcExists) {
                    return;
                }

                final long size = target.length();
                if (deleteFile(target)) {
                    this.srcExists = false;
                    mFilesProcessed++;
                    mFileSizeProcessed += size;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        // Reads until the buffer is full or the stream has no more data
        protected int readFully(InputStream is, byte buf[]) throws IOException {
            // The first read returns its raw result, so an empty stream gives -1 (or 0) straight
            // back to the copy loop.
            final int buflen = buf.length;
            int totalBytesRead = 0;

            int cnt = is.read(buf);
            if (cnt <= 0) {
                return cnt;
            }

            int offset = 0;
            int length = buflen;

            // Keeps reading into the rest of the buffer until it is full or a read returns -1 or
            // 0. Example: reads of 10000 and then 55536 bytes fill a 65536-byte buffer and return
            // 65536.
            while (cnt > 0 && length > 0) {
                totalBytesRead += cnt;
                offset += cnt;
                length -= cnt;
                cnt = is.read(buf, offset, length);
            }
            return totalBytesRead;
        }
    }


    public final int getCountProcessed() {
        return mFilesProcessed + mDirsProcessed;
    }

    public final long getSizeProcessed() {
        // Uses the same per-directory charge as `getTotalSrcSize`, so the two stay comparable.
        return mFileSizeProcessed + (mDirsProcessed * EMPTY_DIR_SIZE);
    }

    public synchronized STATE getState() {
        return mState;
    }

    public final int getTotalCount() {
        return mTotalFilesCount + mTotalDirsCount;
    }

    public final long getTotalSrcSize() {
        return mTotalFilesSize + (mTotalDirsCount * EMPTY_DIR_SIZE);
    }

    public TYPE getType() {
        return mType;
    }

    public synchronized boolean isCanceled() {
        return mCanceled.get();
    }

    /**
     * Always sets the flag and resets the processed counters. It returns true only when it moves
     * the state into a cancel state; in `DONE`, `REVERT` or an already canceled state it returns
     * false.
     */
    public synchronized boolean cancel(boolean withBackup) {
        boolean canceled = false;
        mCanceled.set(true);
        resetCounters();
        switch (mState) {
            default:
                //do nothing, op is done working on files
                break;

            case CALCULATING:
                mState = STATE.CANCELED;
                canceled = true;
                break;

            // With backup, `REVERT` tells `runOp` to delete what was copied once the copy walk
            // aborts; without it, partial output is left and the state is marked dirty.
            case COPY:
                if (withBackup) {
                    mState = STATE.REVERT;
                    canceled = true;
                } else {
                    mState = STATE.CANCELED_DIRTY;
                    canceled = true;
                }
                break;

            case DELETE:
                mState = STATE.CANCELED_DIRTY;
                canceled = true;
                break;
        }

        return canceled;
    }

    /**
     * Builds `mRoot` and the totals in `CALCULATING` state; a cancel or an I/O error leaves
     * `mRoot` null and returns false.
     */
    public boolean runStat() {
        try {
            setState(STATE.CALCULATING);
            reportProgress(0, 0, 0, 0);
            mRoot = new FileNode(null, mRootSrc, mRootDst);
            return true;

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs only after a successful `runStat`, and never for `STAT`. A cancel surfaces as an
     * exception from `checkCanceled`, which is caught below.
     */
    public boolean runOp() {
        if (mType == TYPE.STAT || mRoot == null) {
            return false;
        }
        boolean ok = false;
        try {
            if (mType == TYPE.COPY || mType == TYPE.MOVE) {
                setState(STATE.COPY);
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                resetCounters();
                mRoot.copy();
            }
            // For `MOVE`, the source is deleted only after the whole copy succeeded, because any
            // copy failure throws past this block.
            if (mType == TYPE.MOVE || mType == TYPE.DELETE) {
                setState(STATE.DELETE);
                resetCounters();
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                mRoot.delete();
            }
            ok = true;
            // Moves to `DONE` only if `cancel` did not change the state in the meantime.
            synchronized (this) {
                if (mState == STATE.COPY || mState == STATE.DELETE) {
                    mState = STATE.DONE;
                }
            }
            reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reached after a cancel with backup during `COPY`. The result is `CANCELED` if the revert
        // completes, or `CANCELED_DIRTY` if it throws, for example on a second cancel.
        if (mState == STATE.REVERT) {
            ok = false;
            try {
                resetCounters();
                // Without clearing the flag, the first `checkCanceled` in `revert` would abort at
                // once.
                mCanceled.set(false); //re-enable
                mRoot.revert();
                setState(STATE.CANCELED);
            } catch (Throwable e) {
                setState(STATE.CANCELED_DIRTY);
            }
        }

        return ok;
    }

    /**
     * Read at every node check, so it takes effect even while an operation runs.
     */
    public void setCancelTopLevelOnly(boolean cancelTopLevelOnly) {
        mCancelTopLevelOnly = cancelTopLevelOnly;
    }

    /**
     * Synchronized with `cancel` and `getState`, so state changes from the worker and the
     * canceling thread do not interleave.
     */
    protected synchronized void setState(STATE state) {
        mState = state;
    }
}
