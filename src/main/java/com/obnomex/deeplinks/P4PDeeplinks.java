package com.obnomex.deeplinks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class P4PDeeplinks {

    /**
     * The list is kept in ascending order of prefix length once setHandler runs. Until then the
     * order is as added here.
     */
    private static List<P4PDeeplinkHandler> handlers = new ArrayList() {{
        add(new BuyDeeplinkHandler());
        add(new RedeemCouponDeeplinkHandler());
    }};

    /**
     * Returns the first match, so a handler with a shorter prefix wins over a longer one. Returns
     * null if none matches.
     */
    public static P4PDeeplinkHandler findHandlerForUrl(String url) {
        synchronized (handlers) {
            for (int i=0 ; i<handlers.size() ; i++) {
                P4PDeeplinkHandler handler = handlers.get(i);
                if (handler.canHandleUrl(url)) {
                    return handler;
                }
            }
            return null;
        }
    }

    /**
     * Registers the handler, replacing an equal one if present, and keeps the handlers
     * sorted by the length of their deeplink prefix.
     * @return previous handler that this handler shadows, or null
     * */
    public static P4PDeeplinkHandler setHandler(P4PDeeplinkHandler handler)  {
        P4PDeeplinkHandler shadowedHandler = null;
        synchronized (handlers) {
            // Whether a handler is replaced is decided by its equals, not by its prefix.
            int handlerIndex = handlers.indexOf(handler);
            if(handlerIndex >= 0) {
                shadowedHandler = handlers.remove(handlerIndex);
            }
            handlers.add(handler);
            Collections.sort(handlers, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return ((P4PDeeplinkHandler)o1).getDeeplinkPreffix().length() - ((P4PDeeplinkHandler)o2).getDeeplinkPreffix().length();
                }
            });
        }
        // This call is made outside the lock.
        if(shadowedHandler != null) {
            handler.suppresses(shadowedHandler);
        }
        return shadowedHandler;
    }
}
