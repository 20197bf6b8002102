/*
 * Callbacks through which BasePurchaseManager reports query, trial, purchase and cancellation
 * outcomes and gets the subscription server URL; the manager calls most of them through
 * runOnUiThread.
 */
package com.calritec.uyaniktvboxlib;

public interface BasePurchaseManagerDelegate {

    void setWaitScreen(boolean on);
    String getSubscriptionURL();
    void displayInformUserAlertDialogFragment(String message, boolean hidden, boolean forceClose);
    void deviceSetPremium();
    void premiumRequestTrialDuplicate();
    void processSuccessfulSubscription(boolean isFromAppPurchase);
    void purchaseFailed(boolean restore);
    void cancellationSucceeded(String applicationType, String cancellationDate);
    void onFailed(String message, boolean showSettings, boolean restartApplication);
    void getSubscriptionInfoCompleted();
}
