package com.obnomex.uilib.clouddialog;

/**
 * Told when a {@link NavigationViewContainer} pushed or popped a view.
 */
public interface NavigationViewContainerListener {

    /**
     * Receives the container whose view stack changed.
     */
    void navigationViewContainerChanged(NavigationViewContainer container);
}
