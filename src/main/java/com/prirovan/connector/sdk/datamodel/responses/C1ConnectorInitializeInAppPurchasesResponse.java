package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.ArrayList;

/**
 * Outcome of the purchase initialization: how many active purchases there were, and by SKU which
 * were acknowledged, registered and assigned and which of these steps failed.
 */
public class C1ConnectorInitializeInAppPurchasesResponse {

    /**
     * This counts the active purchases found, not those that got through every step.
     */
    private int purchasesCount;
    /**
     * Example: with two purchases, one assigned and one failing registration, succeeded is false
     * and hasSucceeded is true. Both are false only when every attempted step failed.
     */
    private boolean succeeded;
    private boolean hasSucceeded;
    /**
     * Each list holds SKUs. A SKU can be in one step's success list and in the next step's failed
     * list.
     */
    private ArrayList<String> acknowledgedPurchases;
    private ArrayList<String> failedAcknowledgedPurchases;
    private ArrayList<String> registeredPurchases;
    private ArrayList<String> failedRegisteredPurchases;
    private ArrayList<String> assignedPurchases;
    private ArrayList<String> failedAssignedPurchases;

    /**
     * @param succeeded    no step failed for any purchase (also true when nothing was done)
     * @param hasSucceeded at least one step succeeded for at least one purchase
     */
    public C1ConnectorInitializeInAppPurchasesResponse(int purchasesCount, boolean succeeded, boolean hasSucceeded,
                                                       ArrayList<String> acknowledgedPurchases, ArrayList<String> failedAcknowledgedPurchases,
                                                       ArrayList<String> registeredPurchases, ArrayList<String> failedRegisteredPurchases,
                                                       ArrayList<String> assignedPurchases, ArrayList<String> failedAssignedPurchases) {
        this.purchasesCount = purchasesCount;
        this.succeeded = succeeded;
        this.hasSucceeded = hasSucceeded;
        // The lists are stored as passed, not copied, so changing one afterwards changes this
        // response.
        this.acknowledgedPurchases = acknowledgedPurchases;
        this.failedAcknowledgedPurchases = failedAcknowledgedPurchases;
        this.registeredPurchases = registeredPurchases;
        this.failedRegisteredPurchases = failedRegisteredPurchases;
        this.assignedPurchases = assignedPurchases;
        this.failedAssignedPurchases = failedAssignedPurchases;
    }

    public int getPurchasesCount() {
        return purchasesCount;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     * This method and isSucceeded answer different questions; swapping them reverses how partial
     * and empty runs are reported.
     */
    public boolean hasSucceeded() {
        return hasSucceeded;
    }

    public ArrayList<String> getAcknowledgedPurchases() {
        return acknowledgedPurchases;
    }

    public ArrayList<String> getFailedAcknowledgedPurchases() {
        return failedAcknowledgedPurchases;
    }

    public ArrayList<String> getRegisteredPurchases() {
        return registeredPurchases;
    }

    public ArrayList<String> getFailedRegisteredPurchases() {
        return failedRegisteredPurchases;
    }

    public ArrayList<String> getAssignedPurchases() {
        return assignedPurchases;
    }

    public ArrayList<String> getFailedAssignedPurchases() {
        return failedAssignedPurchases;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
