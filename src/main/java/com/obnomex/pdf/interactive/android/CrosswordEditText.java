package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * Invisible input field placed over the crossword cell being edited; the letters themselves are
 * drawn by the crossword renderer. A delete key pressed while the field is empty changes no text,
 * so it is reported to the text watchers as a deletion (onTextChanged with count 0), which lets
 * backspace step back into the previous cell.
 */
public class CrosswordEditText extends AppCompatEditText {

    /**
     * deleteOnEmpty must call the watchers directly, so they are tracked here as well as in the
     * base class.
     */
    private final ArrayList<TextWatcher> mWatchers = new ArrayList<TextWatcher>();

    public CrosswordEditText(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(Color.TRANSPARENT);
        setCursorVisible(false);
        setSingleLine(true);
        setPadding(0, 0, 0, 0);
        // Keeps the soft keyboard from opening a full-screen editor, which would cover the
        // crossword.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        // the super constructor may add watchers before the list exists
        if (mWatchers != null && !mWatchers.contains(watcher)) {
            mWatchers.add(watcher);
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);
        if (mWatchers != null) {
            mWatchers.remove(watcher);
        }
    }

    /**
     * @return true when the delete was reported to the watchers (the field was empty)
     */
    protected boolean deleteOnEmpty() {
        if (getText() != null && getText().length() > 0) {
            return false;
        }
        // Copied so a watcher may add or remove watchers while it is being notified.
        ArrayList<TextWatcher> watchers = new ArrayList<TextWatcher>(mWatchers);
        for (TextWatcher w : watchers) {
            // Only onTextChanged is called, with start, before and count all 0. beforeTextChanged
            // and afterTextChanged are not called.
            w.onTextChanged(getText() == null ? "" : getText(), 0, 0, 0);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware keys arrive here. Soft keyboards go through the input connection below, so both
        // paths check.
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteOnEmpty()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (ic == null) {
            return null;
        }
        return new InputConnectionWrapper(ic, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Only ACTION_DOWN counts, so one press is reported once and not again on key up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL
                        && deleteOnEmpty()) {
                    return true;
                }
                return super.sendKeyEvent(event);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Soft keyboards often send backspace as deleteSurroundingText(1, 0) rather than
                // as a key event. Only a backward-only delete is treated as one.
                if (beforeLength > 0 && afterLength == 0 && deleteOnEmpty()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
