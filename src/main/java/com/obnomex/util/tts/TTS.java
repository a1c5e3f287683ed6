package com.obnomex.util.tts;

import android.content.Context;

import java.util.List;
import java.util.Locale;

/**
 * A text-to-speech engine for the app's texts. {@link #setup(Context, String)} starts it; the
 * engine posts "evTtsInitDone" on the event bus when it is ready (with itself, or null when it
 * cannot speak the language). Texts are spoken through the {@link Synthetizer}s it creates; only
 * one of them is current at a time.
 */
public abstract class TTS {

    protected Context mContext;
    protected Synthetizer mCurrentSynthetizer;
    private String mLang;

    public TTS() {
    }

    /**
     * Starts the engine for the given language (e.g. "de"; null for the device's language).
     */
    public void setup(Context context, String lang) {
        // Context and language are stored before init so the engine can read them there.
        mContext = context;
        mLang = lang;
        init();
    }

    /** The language to speak, e.g. "de". */
    public String getLang() {
        // A null or empty language falls back to the device's default language, read anew on each
        // call.
        return mLang != null && mLang.length() > 0 ? mLang : Locale.getDefault().getLanguage();
    }

    protected abstract void init();

    public abstract Synthetizer newSynthetizer(String text, String id);

    public abstract Synthetizer newSynthetizer(String text, String id, List<String> utterances);

    /** Stops speaking and shuts the engine down. */
    public abstract boolean release();

    /** Stops and drops the current synthetizer. */
    public abstract boolean releaseSynthetizer();
}
