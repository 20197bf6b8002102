/*
 * Keeps the device's subscription state in line with a subscription server, using one worker
 * thread per request. Each entry point starts a Thread subclass that reads the unique device id
 * from the shared preferences file and serialises a request with Gson. It posts the request
 * through MyHttpClient and parses the reply into a matching response class. The reply then updates
 * the public fields and the preferences through the save and setDevice helpers. Results reach the
 * delegate returned by getDelegate(), mostly through runOnUiThread. Expiry times arrive as strings
 * of epoch seconds and are turned into remaining seconds, which decide the purchase flags.
 */
package com.calritec.uyaniktvboxlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.calritec.uyaniktvlib.MyHttpClient;
import com.calritec.uyaniktvlib.UtilsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Subclasses supply getDelegate(), which every task calls instead of reading the delegate field.
 * They also supply purchaseSuccessfull, which runs on the UI thread after a verified purchase or a
 * granted trial.
 */
public abstract class BasePurchaseManager {

    public Activity mActivity;
    /**
     * Set only by the cancellation task, when the subscribed flag flips; nothing in this class
     * clears it.
     */
    protected boolean isQualityUpdateNeeded = false;
    /**
     * Filled from the did field of the subscription query reply.
     */
    public String deviceId;
    public BasePurchaseManagerDelegate delegate;
    public String uniqueDeviceId;
    /**
     * Set by the subscription query task and sent by the purchase verification task. Before any
     * query it is still null, and Gson then leaves version out of that request.
     */
    public String appVersion;
    /**
     * Recomputed by saveSubsInfo and by a query reply with status 0; the cancellation task leaves
     * these flags as they were.
     */
    public boolean canMakeStandartPurchase = false;
    public boolean canMakePremiumPurchase = false;
    public boolean isSubscribed = false;
    public boolean isStandard = false;
    public boolean isPremium = false;
    /**
     * After a query, trial or purchase these hold dd-MM-yyyy HH:mm text, but the cancellation task
     * stores the server's raw strings here instead.
     */
    public String premiumExpiryDateStr;
    public String subsExpiryDateStr;


    public BasePurchaseManager(Activity activity, BasePurchaseManagerDelegate delegate) {
        mActivity = activity;
        this.delegate = delegate;
    }

    /**
     * A null argument keeps that remaining time at 0, so it counts as expired, and its preference
     * and display string are left untouched. A non-numeric string makes Long.parseLong throw,
     * which the calling tasks catch and log.
     */
    private void saveSubsInfo(String expiryDate, String premiumExpiryDate) {

        long nowInSeconds = UtilsManager.currentTimeMillis() / 1000;
        long remainingTimeInSeconds = 0;
        long premiumRemainingTimeInSeconds = 0;

        SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = defaults.edit();


        if (expiryDate != null) {
            long expiryDateInSeconds = Long.parseLong(expiryDate);
            // This is negative once the expiry has passed; only a value above 0 counts as active
            // below.
            remainingTimeInSeconds = expiryDateInSeconds - nowInSeconds;
            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            // Seconds are multiplied by 1000 because Calendar takes milliseconds; the text uses
            // the default time zone.
            cal.setTimeInMillis(expiryDateInSeconds * 1000);
            subsExpiryDateStr = df.format(cal.getTime());
            editor.putString("expirydate", expiryDate);
            editor.commit();
        }
        if (premiumExpiryDate != null) {
            long premiumExpiryDateInSeconds = Long.parseLong(premiumExpiryDate);
            premiumRemainingTimeInSeconds = premiumExpiryDateInSeconds - nowInSeconds;
            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(premiumExpiryDateInSeconds * 1000);
            premiumExpiryDateStr = df.format(cal.getTime());
            editor.putString("pexpirydate", premiumExpiryDate);
            editor.commit();
        }

        isStandard = remainingTimeInSeconds > 0;
        // standard purchase allowed while premium has at most 169 hours left and standard less than 91 days
        canMakeStandartPurchase = (premiumRemainingTimeInSeconds <= 169 * 60 * 60 && remainingTimeInSeconds < 91 * 24 * 60 * 60);
        // Example: 169 hours is 608400 seconds and 91 days is 7862400 seconds. With 100 premium
        // hours left (360000) and 30 standard days left (2592000), a standard purchase is allowed.
        // Premium is refused only once 7862400 or more premium seconds remain. With both dates
        // null, both remaining times are 0, so both purchases are allowed.
        canMakePremiumPurchase = !(premiumRemainingTimeInSeconds >= 91 * 24 * 60 * 60);

        // Premium goes through setDevicePremium so the quality preference and the delegate
        // callback follow it; isSubscribed is left to the callers, which set it before calling
        // this.
        setDevicePremium(premiumRemainingTimeInSeconds > 0);
    }

    abstract public BasePurchaseManagerDelegate getDelegate();
    /**
     * Receives the server's receiptData after a purchase is verified, or an empty string after a
     * trial is granted.
     */
    abstract protected void purchaseSuccessfull(String receiptData);
    /**
     * Returns at once; the outcome arrives on the UI thread through getSubscriptionInfoCompleted
     * or onFailed.
     */
    public void getSubscriptionInfo(String url) {
        new GetSubscriptionInfoTask(url).start();
    }

    public void requestPremiumTrialSubscription() {
        new RequestTrialPremiumSubscriptionTask().start();
    }

    /**
     * Stores the string as given, with no parsing, under the same key that saveSubsInfo uses.
     */
    void saveExpiryDate(String expiryDate) {
        final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = defaults.edit();
        editor.putString("expirydate", expiryDate);
        editor.commit();
    }

    /**
     * Counterpart of saveExpiryDate for the premium key pexpirydate.
     */
    void savePremiumExpiryDate(String premiumExpiryDate) {
        final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = defaults.edit();
        editor.putString("pexpirydate", premiumExpiryDate);
        editor.commit();
    }

    /**
     * A null cancelDate selects the purchase verification task; any other value sends a
     * cancellation for the same receipt.
     */
    public void sendReceiptInfoToServer(String productId, String receiptData, String signature, String userUID, String cancelDate) {
        if (cancelDate == null)
            new SendPurchaseInfoAndSignature2ServerTask(productId, receiptData, signature, userUID).start();
        else new SendReceiptCancelInfoToServer(cancelDate, productId, receiptData, signature, userUID)
                .start();
    }

    /**
     * Only 1 stores true; any other integer stores false.
     */
    void setAgentDevice(int isAgent) {
        final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = defaults.edit();
        editor.putBoolean("agent_device", isAgent == 1);
        editor.commit();
    }

    /**
     * qualityV2 and subsreminded are written only when the premium state changes, while premium
     * and channel_list_update_needed are written on every call. deviceSetPremium runs on each call
     * with true, even if the device was already premium. It runs on the calling thread, which is a
     * worker thread when a task calls this.
     */
    void setDevicePremium(boolean isPremium) {
        final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = defaults.edit();
        if (this.isPremium != isPremium) {
            editor.putInt("qualityV2", isPremium ? 2 : 1);
            editor.putBoolean("subsreminded", false);
        }
        if (isPremium)
            getDelegate().deviceSetPremium();
        this.isPremium = isPremium;
        editor.putBoolean("premium", isPremium);
        editor.putBoolean("channel_list_update_needed", true);
        editor.commit();
    }

    /**
     * Same pattern as setDevicePremium, but qualityV2 becomes 1 when subscribed and 0 otherwise.
     */
    void setDeviceSubscribed(boolean isSubscribed) {
        final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = defaults.edit();
        if (this.isSubscribed != isSubscribed) {
            editor.putInt("qualityV2", isSubscribed ? 1 : 0);
            editor.putBoolean("subsreminded", false);
        }
        this.isSubscribed = isSubscribed;
        editor.putBoolean("subscriber", isSubscribed);
        editor.putBoolean("channel_list_update_needed", true);
        editor.commit();
    }

    void setMainRoomUid(String uid) {
        final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = defaults.edit();
        editor.putString("mainroomuid", uid);
        editor.commit();
    }

    /**
     * Queries the current subscription and rebuilds the local subscription state from the reply.
     */
    private class GetSubscriptionInfoTask extends Thread {

        private String url;

        public GetSubscriptionInfoTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // Each task raises its own thread to maximum priority before the network call.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            String result = null;
            try {
                final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
                uniqueDeviceId = defaults.getString("uniquedeviceid", "");
                PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                appVersion = pInfo.versionName;
                String action = mActivity.getString(R.string.action_query_subs);
                // Gson names the JSON keys after the fields of SubsInfoRequest, so the fields must
                // stay action, uid and version.
                String request = new Gson().toJson(new SubsInfoRequest(action, uniqueDeviceId, appVersion));
                MyHttpClient httpClient = new MyHttpClient(mActivity);
                httpClient.init();
                // Any exception while building or sending the request leaves result null.
                result = httpClient.requestData(url, request);
            } catch (Exception e) {
                Log.e("BasePurchaseManager:GetSubscriptionInfoTask:run:request", e.toString());
            }
            // A missing or empty reply goes to onFailed with showSettings true. Any reply that
            // arrives ends in getSubscriptionInfoCompleted, even if it fails to parse.
            if (result != null && result.length() != 0) {
                try {
                    Gson gson = new Gson();
                    SubsInfoResponse resp = gson.fromJson(result, SubsInfoResponse.class);
                    // Cleared first so that a rejected or expired reply does not leave old dates
                    // on display.
                    subsExpiryDateStr = premiumExpiryDateStr = "";

                    boolean isPremium = false;
                    boolean isSubscribed = false;
                    long premiumRemainingTimeInSeconds = 0;
                    long remainingTimeInSeconds = 0;
                    deviceId = resp.did;
                    // A non-zero status skips every update below but still reports completion.
                    if (resp.status == 0) {
                        // When expired is non-zero, both remaining times stay 0. The device then
                        // becomes neither subscribed nor premium, and both purchase flags become
                        // true.
                        if (resp.expired == 0) {
                            long nowInSeconds = UtilsManager.currentTimeMillis() / 1000;
                            long expiryDateInSeconds = Long.parseLong(resp.expirydate);
                            remainingTimeInSeconds = expiryDateInSeconds - nowInSeconds;

                            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(expiryDateInSeconds * 1000);
                            subsExpiryDateStr = df.format(cal.getTime());

                            // Premium is parsed only for an unexpired subscription, so an expired
                            // reply always clears premium.
                            long premiumExpiryDateInSeconds = Long.parseLong(resp.pexpirydate);
                            premiumRemainingTimeInSeconds = premiumExpiryDateInSeconds - nowInSeconds;
                            isPremium = premiumRemainingTimeInSeconds > 0;

                            cal.setTimeInMillis(premiumExpiryDateInSeconds * 1000);
                            premiumExpiryDateStr = df.format(cal.getTime());
                            // Subscribed follows the server's expired flag, not the computed
                            // remaining time.
                            isSubscribed = true;
                        }
                        canMakeStandartPurchase = (premiumRemainingTimeInSeconds <= 169 * 60 * 60 && remainingTimeInSeconds < 91 * 24 * 60 * 60);
                        canMakePremiumPurchase = !(premiumRemainingTimeInSeconds >= 91 * 24 * 60 * 60);

                        setAgentDevice(resp.agent);
                        setMainRoomUid(resp.mainroomuid);
                        // The raw epoch strings are saved whether or not the subscription is
                        // expired.
                        saveExpiryDate(resp.expirydate);
                        savePremiumExpiryDate(resp.pexpirydate);
                        // The order matters for qualityV2. setDeviceSubscribed writes it first, so
                        // if the premium state also changes, setDevicePremium's later commit
                        // leaves it at 2 or 1.
                        setDeviceSubscribed(isSubscribed);
                        setDevicePremium(isPremium);
                    }
                    mActivity.runOnUiThread(() -> getDelegate().getSubscriptionInfoCompleted());

                } catch (Exception e) {
                    Log.e("BasePurchaseManager:GetSubscriptionInfoTask:run:result", e.toString());
                    mActivity.runOnUiThread(() -> getDelegate().getSubscriptionInfoCompleted());
                }
            } else
                mActivity.runOnUiThread(() -> getDelegate().onFailed(mActivity.getString(R.string.error_message_uyanik_connection_failed), true, false));
        }

        public class SubsInfoRequest {
            String action;
            String uid;
            String version;

            public SubsInfoRequest(String action, String uid, String version) {
                this.action = action;
                this.uid = uid;
                this.version = version;
            }
        }

        /**
         * Field names must match the server's JSON keys; did and mainroomuid end up in deviceId
         * and the mainroomuid preference.
         */
        public class SubsInfoResponse {
            String action = null;
            int status;
            String expirydate = null, pexpirydate = null;
            int expired;
            int agent;
            String did = null, mainroomuid = null;
        }
    }

    /**
     * Serves both purchase verification and cancellation. Gson skips null fields by default, so
     * the cancellation constructor sends cancelDate without productid and version, and the
     * purchase constructor does the reverse.
     */
    public class VerifyPurchaseInfoRequest {
        private String action;
        private String uid;
        private String cancelDate, productid = null, version = null;
        private String receiptData;
        private String signature;
        private String userid;

        public VerifyPurchaseInfoRequest(String action, String uid, String cancelDate, String receiptData, String signature, String userid) {
            this.action = action;
            this.uid = uid;
            this.cancelDate = cancelDate;
            this.receiptData = receiptData;
            this.signature = signature;
            this.userid = userid;
        }

        public VerifyPurchaseInfoRequest(String action, String uid, String version, String productid, String receiptData, String signature, String userid) {
            this.action = action;
            this.uid = uid;
            this.version = version;
            this.productid = productid;
            this.receiptData = receiptData;
            this.signature = signature;
            this.userid = userid;
        }
    }

    /**
     * Shared by both tasks; only the purchase task checks that action echoes its request.
     */
    public class VerifyPurchaseInfoResponse {
        String action = null;
        int status;
        String expirydate = null, pexpirydate = null, receiptData = null;
        int expired;
    }

    /**
     * Reports a cancelled purchase and updates the subscribed flag and the stored expiry strings
     * from the reply.
     */
    private class SendReceiptCancelInfoToServer extends Thread {
        private String cancelDate;
        private String productId;
        private String receiptData;
        private String signature;
        private String userId;

        public SendReceiptCancelInfoToServer(String date, String productId, String receiptData, String signature, String userUID) {
            cancelDate = date;
            this.productId = productId;
            this.receiptData = receiptData;
            this.signature = signature;
            // A null user id is sent as an empty string.
            this.userId = (userUID == null ? "" : userUID);
        }

        /**
         * Unlike setDeviceSubscribed, this leaves qualityV2 and subsreminded alone. It raises
         * isQualityUpdateNeeded only on a change, and asks for a channel list refresh only when
         * the device stops being subscribed.
         */
        private void setDeviceSubscribedAndUpdateNeeded(boolean isSubscribed) {
            final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            editor = defaults.edit();
            if (BasePurchaseManager.this.isSubscribed != isSubscribed) {
                isQualityUpdateNeeded = true;
                if (!isSubscribed)
                    editor.putBoolean("channel_list_update_needed", true);
            }
            BasePurchaseManager.this.isSubscribed = isSubscribed;
            editor.putBoolean("subscriber", isSubscribed);
            editor.commit();
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            String result = null;
            try {
                String url = getDelegate().getSubscriptionURL();
                String action = mActivity.getString(R.string.action_cancel_subs);
                final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
                uniqueDeviceId = defaults.getString("uniquedeviceid", "");
                String request = new Gson().toJson(new VerifyPurchaseInfoRequest(action, uniqueDeviceId, cancelDate, receiptData, signature, userId));
                MyHttpClient httpClient = new MyHttpClient(mActivity);
                httpClient.init();
                result = httpClient.requestData(url, request);
            } catch (Exception e) {
                Log.e("BasePurchaseManager:SendReceiptCancelInfoToServer:run:request", e.toString());
            }
            if (result != null && result.length() != 0) {
                try {
                    Gson gson = new Gson();
                    VerifyPurchaseInfoResponse resp = gson.fromJson(result, VerifyPurchaseInfoResponse.class);
                    // For a null reply, a non-zero status or no reply at all, this task only logs
                    // or does nothing, and the delegate is not called.
                    if (resp != null && resp.status == 0) {
                        boolean isSubscribed = (resp.expired == 0);
                        setDeviceSubscribedAndUpdateNeeded(isSubscribed);
                        // The server strings are stored and shown as received. The date
                        // formatting, purchase flag update and premium recalculation of the other
                        // paths are not done here.
                        subsExpiryDateStr = resp.expirydate;
                        premiumExpiryDateStr = resp.pexpirydate;
                        saveExpiryDate(subsExpiryDateStr);
                        savePremiumExpiryDate(premiumExpiryDateStr);
                        // A product id containing premium is reported as Premium; anything else is
                        // reported as Standart.
                        final String message = productId.contains("premium") ? "Premium" : "Standart";
                        mActivity.runOnUiThread(() -> getDelegate().cancellationSucceeded(message, cancelDate));
                    }
                } catch (Exception e) {
                    Log.e("BasePurchaseManager:SendReceiptCancelInfoToServer:run:result", e.toString());
                }
            } else
                Log.e("BasePurchaseManager:SendReceiptCancelInfoToServer:run:request", "No result!");
        }
    }

    /**
     * Requests a premium trial from the login URL, which is formatted with the stored msip value.
     */
    private class RequestTrialPremiumSubscriptionTask extends Thread {

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            String result = null;
            try {
                final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
                String url = String.format(mActivity.getString(R.string.login_url), defaults.getString("msip", ""));
                String uid = defaults.getString("uniquedeviceid", "");
                // The version comes from the appversion preference, not from the appVersion field
                // that the query task fills.
                String version = defaults.getString("appversion", "");
                String action = mActivity.getString(R.string.action_trial_subs);
                String request = new Gson().toJson(new TrialPremiumSubsRequest(action, uid, version));
                MyHttpClient httpClient = new MyHttpClient(mActivity);
                httpClient.init();
                result = httpClient.requestData(url, request);
            } catch (Exception e) {
                Log.e("BasePurchaseManager:RequestTrialPremiumSubscriptionTask:run:request", e.toString());
            }
            if (result != null && result.length() != 0) {
                try {
                    Gson gson = new Gson();
                    TrialPremiumSubsResponse resp = gson.fromJson(result, TrialPremiumSubsResponse.class);
                    final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = defaults.edit();
                    String message = "";

                    // Status 0 grants the trial and -7 reports a duplicate; both set
                    // trialPremiumSubsUsed to true. Any other status only picks the failure
                    // message.
                    if (resp.status == 0) {
                        boolean isSubscribed = (resp.expired == 0);
                        setDeviceSubscribed(isSubscribed);
                        editor.putBoolean("trialPremiumSubsUsed", true);
                        editor.commit();
                        // Subscribed is set first; then saveSubsInfo works out the dates, the
                        // purchase flags and premium from the reply.
                        saveSubsInfo(resp.expirydate, resp.pexpirydate);
                        // An empty receipt and processSuccessfulSubscription(false) mark the
                        // result as not coming from an in-app purchase.
                        mActivity.runOnUiThread(() -> {
                            purchaseSuccessfull("");
                            getDelegate().processSuccessfulSubscription(false);
                        });
                        message = mActivity.getString(R.string.successful_trial_message);
                    } else if (resp.status == -7) {
                        message = mActivity.getString(R.string.error_message_duplicate_trial);
                        editor.putBoolean("trialPremiumSubsUsed", true);
                        editor.commit();
                        mActivity.runOnUiThread(() -> getDelegate().premiumRequestTrialDuplicate());
                    } else
                        message = mActivity.getString(R.string.error_message_trial_failed);

                    String finalMessage = message;
                    // The information dialog is shown for every reply that parses, whatever its
                    // status.
                    mActivity.runOnUiThread(() -> getDelegate().displayInformUserAlertDialogFragment(finalMessage, false, true));
                } catch (Exception e) {
                    Log.e("BasePurchaseManager:QueryAccountStatusTask:run:result", e.toString());
                }
                // Runs after parsing whether it succeeded or threw; the no-reply branch calls
                // onFailed instead.
                mActivity.runOnUiThread(() -> getDelegate().setWaitScreen(false));
            } else {
                Log.e("BasePurchaseManager:RequestTrialPremiumSubscriptionTask:run:request", "No result!");
                mActivity.runOnUiThread(() -> getDelegate().onFailed(mActivity.getString(R.string.error_message_unexpected), false, false));
            }
        }

        public class TrialPremiumSubsRequest {

            String action;
            String uid;
            String version;

            public TrialPremiumSubsRequest(String action, String uid, String version) {
                this.action = action;
                this.uid = uid;
                this.version = version;
            }
        }

        public class TrialPremiumSubsResponse {
            String action = null;
            int status;
            String expirydate = null, pexpirydate = null;
            int expired;
        }
    }

    /**
     * Verifies a completed purchase's receipt and signature with the server and applies the
     * subscription it grants.
     */
    private class SendPurchaseInfoAndSignature2ServerTask extends Thread {

        private String productId;
        private String receiptData;
        private String signature;
        private String userId;

        public SendPurchaseInfoAndSignature2ServerTask(String productId, String receiptData, String signature, String userUID) {
            this.productId = productId;
            this.receiptData = receiptData;
            this.signature = signature;
            this.userId = (userUID == null ? "" : userUID);
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            String result = null;
            try {
                String url = getDelegate().getSubscriptionURL();
                String action = mActivity.getString(R.string.action_add_subs);
                final SharedPreferences defaults = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
                uniqueDeviceId = defaults.getString("uniquedeviceid", "");
                String request = new Gson().toJson(new VerifyPurchaseInfoRequest(action, uniqueDeviceId, appVersion, productId, receiptData, signature, userId));
                MyHttpClient httpClient = new MyHttpClient(mActivity);
                httpClient.init();
                result = httpClient.requestData(url, request);
            } catch (Exception e) {
                Log.e("BasePurchaseManager:SendPurchaseInfoAndSignature2ServerTask:run:request", e.toString());
            }
            if (result != null && result.length() != 0) {
                try {
                    Gson gson = new Gson();
                    VerifyPurchaseInfoResponse resp = gson.fromJson(result, VerifyPurchaseInfoResponse.class);
                    // A reply whose action is not action_add_subs is rejected before its status is
                    // read.
                    if (resp == null || !resp.action.equals(mActivity.getString(R.string.action_add_subs))) {
                        Log.e("BasePurchaseManager:SendPurchaseInfoAndSignature2ServerTask:run:result", "Unexpected response action!");
                        mActivity.runOnUiThread(() -> getDelegate().onFailed(mActivity.getString(R.string.error_message_unexpected), false, false));
                        return;
                    }
                    if (resp.status == 0) {
                        boolean isSubscribed = (resp.expired == 0);
                        setDeviceSubscribed(isSubscribed);
                        saveSubsInfo(resp.expirydate, resp.pexpirydate);
                        mActivity.runOnUiThread(() -> {
                            purchaseSuccessfull(resp.receiptData);
                            getDelegate().processSuccessfulSubscription(true);
                        });
                    } else {
                        // Status -5 gives purchaseFailed(false); any other non-zero status lets
                        // the user retry.
                        Boolean allowRetry = (resp.status != -5);
                        mActivity.runOnUiThread(() -> getDelegate().purchaseFailed(allowRetry));
                    }
                } catch (Exception e) {
                    Log.e("BasePurchaseManager:SendPurchaseInfoAndSignature2ServerTask:run:result", e.toString());
                }
            } else {
                Log.e("BasePurchaseManager:SendPurchaseInfoAndSignature2ServerTask:run:request", "No result!");
                final String res = result;
                mActivity.runOnUiThread(() -> getDelegate().onFailed(mActivity.getString(R.string.error_message_verification_failed_box) + " " + res, false, false));
            }
        }
    }
}
