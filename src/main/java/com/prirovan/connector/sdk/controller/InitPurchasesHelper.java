/*
 * Counts the results of the three per-purchase steps of in-app purchase initialization, namely
 * acknowledgement, registration and assignment, and calls its listener once enough results have
 * been collected. Callers give the expected number of outcomes for each step, then report each
 * success or failure through the synchronized add methods. Each add method rechecks completion,
 * and afterwards toInitPurchasesResponse summarises the recorded SKUs into one response.
 */
package com.prirovan.connector.sdk.controller;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitializeInAppPurchasesResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class that collects the statuses of acknowledged, registered and assigned purchases.
 * When all purchases are gone through, the init callback is invoked.
 */
class InitPurchasesHelper {

    /**
     * Only copied into the response; it plays no part in deciding completion.
     */
    private int purchasesCount;

    /**
     * Each of these three counts is a threshold that the successes plus failures of the same step
     * must reach.
     */
    private int unacknowledgedCount;

    private int unregisteredCount;

    private int unassignedCount;

    /**
     * Sets keyed by the first SKU of each purchase, so reporting the same SKU twice for one step
     * counts only once towards its threshold.
     */
    private Set<String> acknowledgedPurchases;

    private Set<String> failedAcknowledgedPurchases;

    private Set<String> registeredPurchases;

    private Set<String> failedRegisteredPurchases;

    private Set<String> assignedPurchases;

    private Set<String> failedAssignedPurchases;

    private OnInitializedListener invokedListener;

    InitPurchasesHelper(int purchasesCount,
                        int unacknowledgedCount,
                        int unregisteredCount,
                        int unassignedCount,
                        OnInitializedListener invokedListener) {

        this.purchasesCount = purchasesCount;

        this.unacknowledgedCount = unacknowledgedCount;
        this.unregisteredCount = unregisteredCount;
        this.unassignedCount = unassignedCount;

        this.invokedListener = invokedListener;

        this.acknowledgedPurchases = new HashSet<>();
        this.failedAcknowledgedPurchases = new HashSet<>();
        this.registeredPurchases = new HashSet<>();
        this.failedRegisteredPurchases = new HashSet<>();
        this.assignedPurchases = new HashSet<>();
        this.failedAssignedPurchases = new HashSet<>();
    }

    synchronized void addAcknowledgedPurchase(Purchase purchase) {
        this.acknowledgedPurchases.add(purchase.getSkus().get(0));
        invokeCallback();
    }

    synchronized void addAssignedPurchase(Purchase purchase) {
        this.assignedPurchases.add(purchase.getSkus().get(0));
        invokeCallback();
    }

    synchronized void addFailedAcknowledgedPurchase(Purchase purchase) {
        this.failedAcknowledgedPurchases.add(purchase.getSkus().get(0));
        invokeCallback();
    }

    synchronized void addFailedAssignedPurchase(Purchase purchase) {
        this.failedAssignedPurchases.add(purchase.getSkus().get(0));
        invokeCallback();
    }

    synchronized void addFailedRegisteredPurchase(Purchase purchase) {
        this.failedRegisteredPurchases.add(purchase.getSkus().get(0));
        invokeCallback();
    }

    synchronized void addRegisteredPurchase(Purchase purchase) {
        this.registeredPurchases.add(purchase.getSkus().get(0));
        invokeCallback();
    }

    /**
     * Uses greater-or-equal, so once all three thresholds are met every further add fires
     * onInitialized again. For counts of 1, 0, 0, the first acknowledgement add fires it at once;
     * with all counts at 0, any add fires it, though the constructor never does.
     */
    synchronized void invokeCallback() {
        if (acknowledgedPurchases.size() + failedAcknowledgedPurchases.size() >= unacknowledgedCount &&
                registeredPurchases.size() + failedRegisteredPurchases.size() >= unregisteredCount &&
                assignedPurchases.size() + failedAssignedPurchases.size() >= unassignedCount) {
            invokedListener.onInitialized();
        }
    }

    /**
     * Merges the stored information about acknowledged, registered and assigned purchases and their
     * failures into a single response
     *
     * @return the init in-app purchases response
     */
    @NonNull
    synchronized C1ConnectorInitializeInAppPurchasesResponse toInitPurchasesResponse() {

        // True when no step recorded a failure, even if nothing succeeded either; one
        // acknowledgement and no failures gives succeeded true and hasSucceeded true.
        boolean succeeded = failedAcknowledgedPurchases.isEmpty() &&
                failedRegisteredPurchases.isEmpty() &&
                failedAssignedPurchases.isEmpty();
        boolean hasSucceeded = !acknowledgedPurchases.isEmpty() ||
                !registeredPurchases.isEmpty() ||
                !assignedPurchases.isEmpty();

        // Each set is copied into a new list, so the response does not share the helper's sets.
        return new C1ConnectorInitializeInAppPurchasesResponse(
                purchasesCount, succeeded, hasSucceeded,
                new ArrayList<>(acknowledgedPurchases), new ArrayList<>(failedAcknowledgedPurchases),
                new ArrayList<>(registeredPurchases), new ArrayList<>(failedRegisteredPurchases),
                new ArrayList<>(assignedPurchases), new ArrayList<>(failedAssignedPurchases));
    }

    interface OnInitializedListener {
        void onInitialized();
    }
}
