/*
 * Adds a callback for product details loaded from Google Play.
 */
package com.calritec.uyaniktvbox;

import com.calritec.uyaniktvboxlib.BasePurchaseManagerDelegate;

public interface GooglePurchaseManagerDelegate extends BasePurchaseManagerDelegate {
     void skuDetailsSuccessful();
}
