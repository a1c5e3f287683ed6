package com.obnomex.deeplinks;

/**
 * Handles the deeplinks that start with its prefix (see {@link P4PDeeplinks}). Two handlers with
 * the same prefix are equal: registering one replaces the other, which it then suppresses.
 */
public abstract class P4PDeeplinkHandler {

    protected P4PDeeplinkHandler mSuppressed;

    /**
     * @return the start of the links this handler takes, e.g. "p4p://buy/"
     */
    public abstract String getDeeplinkPreffix();

    public boolean canHandleUrl(String url) {
        // Both sides are lower-cased, so matching ignores case; a null url is never handled.
        return url != null && url.toLowerCase().startsWith(getDeeplinkPreffix().toLowerCase());
    }

    /**
     * This handler has replaced the given one for its prefix.
     */
    public void suppresses(P4PDeeplinkHandler shadowed) {
        // Only one replaced handler is kept; a later call overwrites it.
        mSuppressed = shadowed;
    }

    /**
     * @return the handler this one replaced, or null
     */
    public P4PDeeplinkHandler getSuppressed() {
        return mSuppressed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof P4PDeeplinkHandler))
            return false;
        // Equality rests on the prefix alone, so handlers of different classes with one prefix are
        // equal.
        return getDeeplinkPreffix().equalsIgnoreCase(((P4PDeeplinkHandler) o).getDeeplinkPreffix());
    }

    @Override
    public int hashCode() {
        // Hashes the lower-cased prefix so it agrees with the case-insensitive equals.
        return getDeeplinkPreffix().toLowerCase().hashCode();
    }
}
