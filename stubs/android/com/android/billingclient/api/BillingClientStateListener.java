// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
// only the members the app calls. It answers as an unpaid account: see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
