/*
 * Wraps the Google Play Billing client for in-app products as one shared instance that is rebound
 * to whichever activity and delegate last asked for it. initPurchaseManager builds the purchase
 * listener, replaces any earlier client and connects. On a successful setup it collects owned,
 * unconsumed purchases and then queries product details for the configured products, reporting to
 * the delegate on the UI thread. Purchases from the listener and from that query go into one
 * queue, deduplicated by order id, and only the head becomes mCurrentPurchase and has its receipt
 * sent with sendReceiptInfoToServer. consumePurchaseAndMoveNext consumes that purchase, records
 * subscriber flags in shared preferences when consuming succeeds, and starts the next queued
 * receipt or clears the wait screen.
 */
package com.calritec.uyaniktvbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calritec.uyaniktvboxlib.BasePurchaseManager;
import com.calritec.uyaniktvlib.VersionCurrentSAXParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.euroturk.uyaniktvbox.R;

public class GooglePurchaseManager extends BasePurchaseManager {


    /**
     * Shared instance: the first getInstance call creates it, and later calls only swap in the new
     * activity and delegate, so billing state and the purchase queue outlive a single activity.
     */
    private static GooglePurchaseManager _manager = null;

    @Override
    public GooglePurchaseManagerDelegate getDelegate(){
        // The cast holds because this class only receives GooglePurchaseManagerDelegate values,
        // through the constructor and getInstance.
        return (GooglePurchaseManagerDelegate) delegate;
    }

    public static GooglePurchaseManager getInstance(Activity mActivity, GooglePurchaseManagerDelegate delegate)
    {
        if(_manager == null)
        {
            _manager = new GooglePurchaseManager(mActivity,delegate);
        }
        else {
            _manager.mActivity = mActivity;
            _manager.delegate = delegate;
        }

        return _manager;
    }

    private BillingClient mBillingClient;
    /**
     * ProductDetails from the last non-empty details query; it stays null until such a result
     * arrives and is searched by getQueriedProductDetails.
     */
    private List mProductDetailsList;


    /**
     * The purchase whose receipt is in flight; null means none, and the null checks before each
     * send keep at most one receipt pending at a time.
     */
    private Purchase mCurrentPurchase = null;
    /**
     * Queue of owned purchases waiting for receipt sending and consuming; the element at index 0
     * is always the next one processed.
     */
    private List<Purchase> mCurrentPurchaseList = new ArrayList<>();

    private PurchasesUpdatedListener purchasesUpdatedListener;

    public GooglePurchaseManager(Activity activity, GooglePurchaseManagerDelegate delegate) {
        super(activity, delegate);
    }

    @Override
    protected void purchaseSuccessfull(String productId) {
        consumePurchaseAndMoveNext();
    }

    /**
     * productList holds VersionCurrentSAXParser.Product items from the version file and may be
     * null, in which case an empty details query is built.
     */
    void initPurchaseManager(ArrayList productList) {

        //Purchase listener initialize
        purchasesUpdatedListener =
                (billingResult, purchases) -> {
                    int responseCode = billingResult.getResponseCode();
                    String errorString = "";

                    if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

                        for (Purchase purchase : purchases) {
                            // The same purchase can arrive both here and from queryPurchasesAsync,
                            // so duplicates by order id are skipped.
                            if(!IsExistInCurrentPurchaseList(purchase))
                                mCurrentPurchaseList.add(purchase);
                        }

                        // A new receipt is started only when none is in flight; otherwise the
                        // added purchases wait until consumePurchaseAndMoveNext reaches them.
                        if(mCurrentPurchaseList.size()>0 && mCurrentPurchase == null ) {
                            mCurrentPurchase = mCurrentPurchaseList.get(0);
                            if (mCurrentPurchase.getProducts().size() > 0) {
                                // Only the first product id of the purchase is sent, together with
                                // its original JSON and signature.
                                sendReceiptInfoToServer(mCurrentPurchase.getProducts().get(0), mCurrentPurchase.getOriginalJson(), mCurrentPurchase.getSignature(), "", null);
                            }
                        }

                    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        errorString = mActivity.getString(R.string.error_message_purchase_cancelled);
                        // Handle an error caused by a user cancelling the purchase flow.
                    } else {
                        Log.w("GooglePurchaseManager", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
                        errorString = mActivity.getString(R.string.error_message_purchase_failed) + Integer.toString(responseCode);
                    }

                    // Only the cancel and failure branches set a message; a successful update
                    // leaves the wait screen to the receipt and consume flow.
                    if(errorString!="") {
                        try {
                            getDelegate().displayInformUserAlertDialogFragment(errorString, false,false);
                        }catch (Exception e){
                            Log.e("PurchasesUpdatedListener: ", e.toString());
                        }
                        // Kept outside the try so the wait screen is cleared even when showing the
                        // dialog throws.
                        getDelegate().setWaitScreen(false);
                    }

                };

        //Purchase client initialize
        destroyBillingClient();

        // Any earlier client was ended just above, so calling initPurchaseManager again leaves one
        // live connection; results of launchBillingFlow arrive in purchasesUpdatedListener.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        //Start the proses to setup payment system
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                try {
                    // A disconnect only informs the user; this handler makes no reconnect attempt.
                    String errorString = mActivity.getString(R.string.error_message_google_connection_disconnected);
                    getDelegate().displayInformUserAlertDialogFragment(errorString, true,false);
                }catch (Exception e){
                    Log.e("mBillingClient:onBillingServiceDisconnected: ", e.toString());
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Picks up in-app purchases still owned and unconsumed, for example after the
                    // app restarted before consuming, and feeds them into the same queue.
                    mBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            (billingResult2, purchases) -> {
                                // Only a non-null purchase list is used; the response code of this
                                // query is not read.
                                if (purchases != null) {
                                    for (Purchase purchase : purchases) {
                                        if (!IsExistInCurrentPurchaseList(purchase))
                                            mCurrentPurchaseList.add(purchase);
                                    }
                                }

                                if (mCurrentPurchaseList.size() > 0 && mCurrentPurchase == null) {
                                    // The wait screen is posted to the UI thread, and it stays up
                                    // until the receipt flow ends with an empty queue.
                                    mActivity.runOnUiThread(() -> {
                                        getDelegate().setWaitScreen(true);
                                    });

                                    mCurrentPurchase = mCurrentPurchaseList.get(0);
                                    if (mCurrentPurchase.getProducts().size() > 0) {
                                        sendReceiptInfoToServer(mCurrentPurchase.getProducts().get(0), mCurrentPurchase.getOriginalJson(), mCurrentPurchase.getSignature(), "", null);
                                    }
                                }

                                //QueryProduct Details
                                List<QueryProductDetailsParams.Product> productParamsList = new ArrayList<>();
                                if (productList != null) {
                                    // Example: configured products of types 0, 1 and 2 yield a
                                    // query for the type 0 and 1 SKUs only, all as INAPP.
                                    for (VersionCurrentSAXParser.Product product : (ArrayList<VersionCurrentSAXParser.Product>) productList) {
                                        // Type 2 products are not queried as in-app products
                                        if (product.getType().intValue() != 2) {
                                            productParamsList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product.getSKU()).setProductType(BillingClient.ProductType.INAPP).build());
                                        }
                                    }
                                }

                                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productParamsList).build();


                                mBillingClient.queryProductDetailsAsync(
                                        queryProductDetailsParams,
                                        (billingResult1, productDetailsList) ->
                                        {
                                            // A non-empty result replaces the stored details and
                                            // lets the delegate configure its buttons; an empty or
                                            // null result keeps any previous list, clears the wait
                                            // screen and shows the query-failed message.
                                            if (productDetailsList != null && productDetailsList.size() > 0) {
                                                mProductDetailsList = productDetailsList;
                                                mActivity.runOnUiThread(() -> {
                                                    getDelegate().skuDetailsSuccessful();
                                                });
                                            } else {
                                                Log.e("GooglePurchaseManager:queryProductDetailsAsync: ", "productDetailsList is empty!");
                                                mActivity.runOnUiThread(() -> {
                                                    getDelegate().setWaitScreen(false);
                                                });
                                                try {
                                                    mActivity.runOnUiThread(()->{
                                                                getDelegate().displayInformUserAlertDialogFragment(String.format(mActivity.getString(R.string.error_message_query_failed),"Google Play \u00d6deme Merkezi'nden"), false, false);
                                                    });
                                                }catch (Exception e){
                                                    Log.e("mBillingClient:queryProductDetailsAsync: ", e.toString());
                                                }
                                            }
                                        }
                                );
                            }
                    );
                } else {
                    // Setup failed: BILLING_UNAVAILABLE gets its own message, and any other code
                    // is formatted into the generic connection-failed message.
                    Log.e("GooglePurchaseManager:mBillingClient.startConnection failed: ", String.valueOf(billingResult.getResponseCode()));
                    String errorString;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                        errorString = mActivity.getString(R.string.error_message_google_billing_unavailable);
                    else
                        errorString = String.format(mActivity.getString(R.string.error_message_google_connection_failed), billingResult.getResponseCode());
                    try {
                        getDelegate().displayInformUserAlertDialogFragment(errorString, false, false);
                    }catch (Exception e){
                        Log.e("mBillingClient:onBillingSetupFinished: ", e.toString());
                    }
                }
            }
        });
    }

    VersionCurrentSAXParser.VersionInfo getVersionXMLInfo(){

        VersionCurrentSAXParser.VersionInfo vInfo = null;

        // The version file sits in the app's private files directory under a name taken from
        // resources.
        File fileCurrentVersion = new File(mActivity.getFilesDir(), mActivity.getString(R.string.version_file_name));

        // A missing file, or a parse error caught below, makes this method return null.
        if(fileCurrentVersion.isFile()) {
            try {
                InputStream inStreamCurrentVersion = new BufferedInputStream(new FileInputStream(fileCurrentVersion));
                vInfo = new VersionCurrentSAXParser().parseVersionCurrentXML(inStreamCurrentVersion);
            }catch (Exception e)
            {
                Log.e("GooglePurchaseManager:initActivity", e.toString());

            }
        }
        return vInfo;
    }

    /**
     * Returns the box product list from the version file, or null when the file is missing or
     * could not be parsed.
     */
    ArrayList getProductList(){
        VersionCurrentSAXParser.VersionInfo vInfo = getVersionXMLInfo();
        if (vInfo != null)
            return vInfo.getBoxProductList();
        else
            return null;
    }

    void destroyBillingClient(){
        if (mBillingClient != null) {
            // Does nothing when no client has been created yet.
            mBillingClient.endConnection();
        }
    }

    /**
     * Returns 0 when the flow launched and otherwise the billing response code; the purchase
     * outcome itself arrives later in purchasesUpdatedListener.
     */
    int initiatePurchaseFlow(ProductDetails prodDetailsToPurchase){

        // An activity reference from which the billing flow will be launched.
        Activity activity = mActivity;

        // Each flow buys exactly one product.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(prodDetailsToPurchase)
                                .build()
                );

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

        // Launch the billing flow
        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();

        return (responseCode==BillingClient.BillingResponseCode.OK) ? 0 : responseCode;
    }

    /**
     * Linear search by product id; returns null when no details were queried yet or the SKU was
     * not among the results.
     */
    ProductDetails getQueriedProductDetails(String sku){
        if(mProductDetailsList !=null) {
            for (Object pDetails : mProductDetailsList) {
                ProductDetails queriedProductDetails = (ProductDetails) pDetails;
                if (queriedProductDetails.getProductId().equals(sku)) {
                    return queriedProductDetails;
                }
            }
        }
        return null;
    }

    public void consumePurchaseAndMoveNext() {
        if(mCurrentPurchase!=null) {
            // Consuming by purchase token lets the same in-app product be bought again.
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(mCurrentPurchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    // Only a successful consume marks the user as subscriber and requests a
                    // channel list update; commit writes synchronously.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the success of the consume operation.
                        SharedPreferences preferences = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("subscriber", true);
                        editor.putBoolean("channel_list_update_needed", true);
                        editor.commit();
                    }
                }

            };

            mBillingClient.consumeAsync(consumeParams, listener);
            // The queue advances right after the consume request is issued, without waiting for
            // onConsumeResponse.
            mCurrentPurchaseList.remove(mCurrentPurchase);
            mCurrentPurchase = null;
        }

        // Example: with queue [A, B], A is consumed and removed, then B becomes current and its
        // receipt is sent; once the queue is empty the wait screen is cleared.
        if(mCurrentPurchaseList.size()>0 ) {
            mCurrentPurchase = mCurrentPurchaseList.get(0);
            if (mCurrentPurchase.getProducts().size() > 0) {
                sendReceiptInfoToServer(mCurrentPurchase.getProducts().get(0), mCurrentPurchase.getOriginalJson(), mCurrentPurchase.getSignature(), "", null);
            }
        }else {
            getDelegate().setWaitScreen(false);
        }
    }

    /**
     * Purchases are matched by order id only, comparing against every queued purchase.
     */
    private Boolean IsExistInCurrentPurchaseList(Purchase purchase){
        Boolean isExist= false;

        for (Purchase currentPurchase : mCurrentPurchaseList) {
            if (currentPurchase.getOrderId().equals(purchase.getOrderId())){
                isExist = true;
                break;
            }
        }
        return isExist;
    }

}
