/*
 * Store screen for Google Play purchases. initActivity binds the shared GooglePurchaseManager to
 * this activity, loads the product list, discount and description from the version file and starts
 * billing setup. When product details arrive, up to three purchase buttons get price text and an
 * enabled state from the first three products, and a confirmed purchase launches the billing flow
 * for that product. purchaseFailed either moves the consume queue on or reports a rejection, and
 * onDestroy ends the billing connection.
 */
package com.calritec.uyaniktvbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.calritec.uyaniktvboxlib.BoxStoreManagerActivity;
import com.calritec.uyaniktvlib.StatefulButton;
import com.calritec.uyaniktvlib.VersionCurrentSAXParser;

import tv.euroturk.uyaniktvbox.R;

@SuppressLint("LongLogTag")
public class GoogleStoreManagerActivity extends BoxStoreManagerActivity implements GooglePurchaseManagerDelegate {

    private GooglePurchaseManager googlePurchaseManager;

    @Override
    protected void initActivity() {
        // This activity serves as both the launching activity and the delegate, rebinding the
        // shared manager to this instance.
        googlePurchaseManager = GooglePurchaseManager.getInstance(this,this);
        // The same manager is also stored in the inherited purchaseManager field.
        purchaseManager = googlePurchaseManager;

        VersionCurrentSAXParser.VersionInfo vInfo = googlePurchaseManager.getVersionXMLInfo();
        if (vInfo != null) {
            // Without version info productList keeps its inherited value, and it is passed to
            // initPurchaseManager either way.
            productList = vInfo.getBoxProductList();
            discountRemainder = vInfo.getDiscountRemainder();
            boxDescription = vInfo.getBoxDescription();
        }

        googlePurchaseManager.initPurchaseManager(productList);
    }

    @Override
    protected void onDestroy() {
        googlePurchaseManager.destroyBillingClient();
        super.onDestroy();
    }

    private void setButtonEnabledWithResponse(VersionCurrentSAXParser.Product product, StatefulButton button){
        // Type 2 is always enabled, type 0 is standard and type 1 is premium
        if(product.getType().intValue() == 2)
            button.setEnabled(true);
        else {
            String sku = product.getSKU();
            ProductDetails queriedProductDetails = googlePurchaseManager.getQueriedProductDetails(sku);
            // Price text is set only when details were queried for this SKU; types other than 0, 1
            // and 2 leave the enabled state unchanged.
            if (queriedProductDetails !=null) {
                button.setText(queriedProductDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()  );
            }
            if(product.getType().intValue() == 0){
                button.setEnabled(googlePurchaseManager.canMakeStandartPurchase);
            } else if(product.getType().intValue() == 1){
                button.setEnabled(googlePurchaseManager.canMakePremiumPurchase);
            }
        }
    }
    @Override
    protected void doPurchaseAlertPositiveClick(VersionCurrentSAXParser.Product product, StatefulButton button) {

        String sku = product.getSKU();
        ProductDetails queriedProductDetails = googlePurchaseManager.getQueriedProductDetails(sku);

        // The wait screen stays up after a successful launch and is cleared later by the listener
        // or the receipt flow; a failed launch clears it and shows the code.
        if (queriedProductDetails !=null) {
            setWaitScreen(true);
            int responseCode = googlePurchaseManager.initiatePurchaseFlow(queriedProductDetails);

            // initiatePurchaseFlow maps OK to 0, which matches the OK constant compared here.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                setWaitScreen(false);
                try {
                    String error_message = String.format(getString(R.string.error_message_google_connection_failed), responseCode);
                    InformUserAlertDialogFragment.newInstance(error_message, mActivity,true,false).show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    Log.e("GoogleStoreManagerActivity:doPurchaseAlertPositiveClick: ", e.toString());
                }
            }
        }else{
            setWaitScreen(false);
            // No details for this SKU: depending on the list size the first and second buttons are
            // disabled, while the third is left as it is.
            int size = productList.size();
            if(size>0)
                buttonPurchase1.setEnabled(false);
            if(size>1)
                buttonPurchase2.setEnabled(false);
        }
    }

    @Override
    protected void doPurchaseAlertNegativeClick(){
        setWaitScreen(false);
    };

    @Override
    public void purchaseFailed(boolean isAlreadyPurchased) {
        // For an already purchased item the queued purchase is consumed and the queue moves on,
        // with no message.
        if(isAlreadyPurchased){
            googlePurchaseManager.consumePurchaseAndMoveNext();
            //No need to give alert message
        }else{
            setWaitScreen(false);
            displayInformUserAlertDialogFragment(mActivity.getString(R.string.error_message_purchase_rejected), false,false);
        }
    }

    @Override
    public void skuDetailsSuccessful() {
        // Example: with two products, buttons 1 and 2 are set up from them and button 3 is
        // disabled.
        int size = productList.size();
        if(size>0)
            setButtonEnabledWithResponse((VersionCurrentSAXParser.Product)productList.get(0),buttonPurchase1);
        else
            buttonPurchase1.setEnabled(false);
        if(size>1)
            setButtonEnabledWithResponse((VersionCurrentSAXParser.Product)productList.get(1),buttonPurchase2);
        else
            buttonPurchase2.setEnabled(false);
        if(size>2)
            setButtonEnabledWithResponse((VersionCurrentSAXParser.Product)productList.get(2),buttonPurchase3);
        else
            buttonPurchase3.setEnabled(false);
    }

    @Override
    public String getCancelSubsInfoText() {
        return getString(R.string.google_subcription_cancel_info);
    }

    @Override
    public String getSubscriptionURL() {
        // The stored msip value, or an empty string when none is saved, is inserted into the
        // subscription URL format.
        SharedPreferences preferences = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        String msip = preferences.getString("msip","");

        return String.format(getString(R.string.subscription_url_box), msip);
    }
}
