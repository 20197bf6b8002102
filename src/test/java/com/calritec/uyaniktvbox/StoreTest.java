/*
 * Opens the store as a user does, from the grid's cart button, and checks what it shows and how it
 * handles Play Billing answers. BillingClient here keeps products and owned purchases in the
 * static lists catalogue and owned. Tests fill these before opening activities to shape Play's
 * answers, and tearDown clears both. openStore() builds the store from the intent the grid
 * recorded and waits for the product list and a device id. Tests that depend on Play wait for its
 * dialog or its prices before clicking, and the purchase manager's private state is read through
 * field().
 */
package com.calritec.uyaniktvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.calritec.support.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tv.euroturk.uyaniktvbox.R;

/** The store, opened from the grid's cart button, behind the licence server that never grants. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.standInServer();

    /**
     * Controllers in build order; tearDown ends each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ChannelList grid;
    private GoogleStoreManagerActivity store;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.giveDeviceAnId();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
        // These billing lists are static, so they outlive each test unless cleared here.
        BillingClient.catalogue.clear();
        BillingClient.owned.clear();
    }

    /** Play as a paying account would see it: the store's products have prices. */
    private static void billingHasProducts() {
        // Prices are display strings that end up on the purchase buttons as given, for example
        // 29,99 € on the first button.
        BillingClient.catalogue.add(new ProductDetails("box.standard.3months", "29,99 €"));
        BillingClient.catalogue.add(new ProductDetails("box.premium.3months", "44,99 €"));
        BillingClient.catalogue.add(new ProductDetails("box.trial.premium", "0,00 €"));
    }

    private static Purchase ownedPurchase() {
        // Purchase JSON with an order id, the standard three-month product and a token, plus a
        // signature string.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"box.standard.3months\",\"purchaseToken\":\"t1\"}", "signature");
    }

    private void openGrid() {
        ActivityController<ChannelList> controller = AppTestSupport.openGrid();
        opened.add(controller);
        grid = controller.get();
    }

    private void openStore() {
        // Robolectric records the store intent that the cart click starts; the store is then built
        // from that intent.
        grid.findViewById(R.id.menu_shopping_cart).performClick();
        Intent intent = Shadows.shadowOf(grid).getNextStartedActivity();
        ActivityController<GoogleStoreManagerActivity> controller = Robolectric.buildActivity(GoogleStoreManagerActivity.class, intent).setup();
        opened.add(controller);
        store = controller.get();
        // Play's empty answer may show the product list first; the login answer fills it.
        AppTestSupport.waitUntil(() -> store.findViewById(R.id.linlaProductList).getVisibility() == View.VISIBLE
                && !text(R.id.deviceIdTextView).isEmpty());
    }

    private String text(int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }


    private void waitForDialog(String message) {
        AppTestSupport.waitUntil(() -> message.equals(AppTestSupport.latestDialogMessage()));
    }

    private void waitForPlaysEmptyAnswer() {
        // The query-failed message formatted with Play's name as the store passes it. It follows
        // Play knowing none of the products.
        waitForDialog(store.getString(R.string.error_message_query_failed, "Google Play Ödeme Merkezi'nden"));
    }

    private void clickButton(int id) {
        store.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void storeShowsTheProductsToAnUnsubscribedDevice() {
        openGrid();
        openStore();
        // These texts are present before Play answers, while the catalogue is still empty.
        assertEquals("Standart 3 Ay", text(R.id.product_title1));
        assertEquals("Premium 3 Ay", text(R.id.product_title2));
        assertEquals("Premium Deneme", text(R.id.product_title3));
        assertEquals("Abonelikle tüm kanallar, geri sarma ve yüksek kalite.", text(R.id.subscription_privilages_text));
        assertEquals(8, text(R.id.deviceIdTextView).length());
        for (int id : new int[]{R.id.button_purchase1, R.id.button_purchase2, R.id.button_purchase3})
            assertTrue(store.findViewById(id).isEnabled());
        // Play knows none of the products: the code says so.
        waitForPlaysEmptyAnswer();
        // With no Play price, the first button falls back to the generic purchase title.
        assertEquals(store.getString(R.string.box_purchase_button_title), text(R.id.button_purchase1));
    }

    @Test
    public void theTrialIsRefused() {
        openGrid();
        openStore();
        waitForPlaysEmptyAnswer();
        // The trial button brings the trial-failed dialog, since the licence server does not grant
        // it.
        clickButton(R.id.button_purchase3);
        waitForDialog(store.getString(R.string.error_message_trial_failed));
    }

    @Test
    public void aPaidProductUnknownToPlayDisablesThePaidButtons() {
        openGrid();
        openStore();
        waitForPlaysEmptyAnswer();
        clickButton(R.id.button_purchase1);
        // The first click asks for confirmation. Confirming a product that Play does not know
        // disables both paid buttons while the list stays shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(store.findViewById(R.id.button_purchase1).isEnabled());
        assertFalse(store.findViewById(R.id.button_purchase2).isEnabled());
        assertEquals(View.VISIBLE, store.findViewById(R.id.linlaProductList).getVisibility());
    }

    @Test
    public void aPurchaseLaunchesPlayAndItsReceiptIsRejected() throws Exception {
        billingHasProducts();
        openGrid();
        openStore();
        // Once Play answers, the paid buttons show catalogue prices. The trial keeps the generic
        // title even though the catalogue lists it at 0,00 €.
        AppTestSupport.waitUntil(() -> text(R.id.button_purchase1).equals("29,99 €"));
        assertEquals("44,99 €", text(R.id.button_purchase2));
        assertEquals(store.getString(R.string.box_purchase_button_title), text(R.id.button_purchase3));
        // The trial is no in-app product: it is not asked of Play.
        assertEquals(2, ((List<?>) field(store, GoogleStoreManagerActivity.class, "googlePurchaseManager", "mProductDetailsList")).size());

        clickButton(R.id.button_purchase1);
        // Confirming launches the Play flow, which adds the purchase to owned; the receipt is then
        // rejected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, BillingClient.owned.size());
        waitForDialog(store.getString(R.string.error_message_purchase_rejected));
    }

    @Test
    public void aPendingPurchaseIsSentAtStartUpAndOnlyOnce() throws Exception {
        billingHasProducts();
        // A purchase that is already owned before the grid opens is sent at start-up and rejected,
        // without the store being opened.
        BillingClient.owned.add(ownedPurchase());
        openGrid();
        waitForDialog(grid.getString(R.string.error_message_purchase_rejected));

        // The store asks Play again and hears of the same purchase: it stays queued once.
        ShadowAlertDialog.reset();
        // After the reset, no rejection appears again while the store loads.
        openStore();
        AppTestSupport.waitUntil(() -> text(R.id.button_purchase1).equals("29,99 €"));
        assertEquals(1, ((List<?>) field(store, GoogleStoreManagerActivity.class, "googlePurchaseManager", "mCurrentPurchaseList")).size());
        assertEquals(null, AppTestSupport.latestDialogMessage());
    }

    private static Object field(Object owner, Class<?> type, String name, String inner) throws Exception {
        // Reads a private field, then a private field of the object it holds, for example
        // googlePurchaseManager and then its mProductDetailsList. getDeclaredField sees only
        // fields of the exact class, so an inherited field throws NoSuchFieldException, and a null
        // outer value throws NullPointerException.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        Object value = f.get(owner);
        Field g = value.getClass().getDeclaredField(inner);
        g.setAccessible(true);
        return g.get(value);
    }
}
