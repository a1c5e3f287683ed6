package com.obnomex.util.tts;

import java.util.ArrayList;
import java.util.List;

/**
 * One text to be spoken by a {@link TTS} engine, identified by an id (e.g. the article id).
 * The text may be split into utterances (sentences) that are spoken one after another.
 */
public abstract class Synthetizer {

    private final String mId;
    private final String mText;
    protected final List<String> mUtterancesList;

    protected Synthetizer(String id, String text) {
        this(id, text, null);
    }

    protected Synthetizer(String id, String text, List<String> utterancesList) {
        mId = id;
        // Null text becomes empty, so getText never returns null.
        mText = text == null ? "" : text;
        // A given list is kept as it is, not copied, so later changes by the caller show here;
        // null gives an empty list.
        mUtterancesList = utterancesList == null ? new ArrayList<String>() : utterancesList;
    }

    public String getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public abstract boolean play();

    public abstract boolean stop();

    public abstract boolean pause();

    /** Progress of the speech in percent of the text. */
    public abstract int getCurrentProgress();

    public abstract boolean isPlaying();

    public abstract boolean previousUtterance();

    public abstract boolean nextUtterance();

    public abstract boolean restartCurrentUtterance();

    public abstract boolean setSpeechRate(float rate);

    public abstract float getSpeechRate();
}
