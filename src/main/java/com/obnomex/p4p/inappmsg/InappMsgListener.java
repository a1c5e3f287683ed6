package com.obnomex.p4p.inappmsg;

import java.util.List;

/**
 * Receives the results of fetching and confirming in-app messages.
 */
public interface InappMsgListener {

    /**
     * @param messages the messages received (may be empty)
     * @param success  false if the messages could not be fetched
     */
    void onInappMsgRecived(List<InappMessage> messages, boolean success);

    /**
     * @param message the message whose confirmation was sent
     * @param success false if the server did not take the confirmation
     */
    void onInappMsgConfirmed(InappMessage message, boolean success);
}
