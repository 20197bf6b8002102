/*
 * Shows an abstract store screen with up to three subscription products, and hands each purchase
 * click to hooks that subclasses supply. onCreate reads device flags from the
 * "com.calritec.uyaniktvbox.defaults" preferences and shows the wait screen. It then calls
 * initActivity and asks purchaseManager for subscription info. The public methods
 * getSubscriptionInfoCompleted, processSuccessfulSubscription, premiumRequestTrialDuplicate,
 * cancellationSucceeded and onFailed refresh the info text, the buttons and the dialogs. A click
 * stores the chosen product and button in fields that the confirmation dialog fragment later reads
 * back from its host activity. D-pad keys move a shared highlight drawable between the buttons.
 */
package com.calritec.uyaniktvboxlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calritec.uyaniktvlib.ImageLoader;
import com.calritec.uyaniktvlib.StatefulButton;
import com.calritec.uyaniktvlib.UtilsManager;
import com.calritec.uyaniktvlib.VersionCurrentSAXParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The Log.e tag used below is longer than the 23 characters that lint allows for log tags, so this
 * annotation silences that check for the class.
 */
@SuppressLint("LongLogTag")
public abstract class BoxStoreManagerActivity extends FragmentActivity {

	/**
	 * Holds the subscription state this screen reads: premium and standard flags, expiry date
	 * strings, deviceId and the canMake flags. It must be non-null once initActivity returns,
	 * because onCreate uses it right after.
	 */
	public BasePurchaseManager purchaseManager;
	/**
	 * Holds VersionCurrentSAXParser.Product items, where index 0, 1 and 2 feed buttons 1, 2 and 3.
	 * A null or shorter list hides the rows it cannot fill, and entries past the third are never
	 * shown.
	 */
	protected ArrayList productList = null;
	
	protected Context storeContext;
	protected Activity mActivity;
	protected TextView deviceIdTextView;
	protected TextView subsInfoTextTitle;
	protected StatefulButton buttonPurchase1;
	protected StatefulButton buttonPurchase2;
	protected StatefulButton buttonPurchase3;	
	
   	/**
   	 * Compared to "NO" on every non-trial click. When it equals "NO", the confirmation dialog is
   	 * skipped.
   	 */
   	protected String discountRemainder = null;
   	/**
   	 * Shown as the info text when neither a premium message nor a still-valid standard message
   	 * applies.
   	 */
   	protected String boxDescription = null;
   	
   	protected boolean isPremiumAllowed = false; // boxta premium paket var mı
    protected boolean isRActive = false; // R lisanslı cihaz mı
    protected boolean isEurope = false; // Europe pazarı için mi çıkılıyor
    
    /**
     * Set together with selectedButton by the click listener. PurchaseAlertDialogFragment reads
     * both back through getActivity(), so they carry the user's choice across the confirmation
     * dialog.
     */
    private VersionCurrentSAXParser.Product selectedProduct; 
    private StatefulButton selectedButton; 
    
    /**
     * One shared instance serves as the background of whichever button is highlighted.
     * setButtonUnFocused swaps in a drawable resource to remove the highlight.
     */
    protected GradientDrawable focusedDrawable;
    
    /**
     * Maps the clicked button's id to a productList index, with any other id falling back to index
     * 0. Buttons 2 and 3 only get this listener when the list has that many entries. A type-2
     * (trial) product is requested at once. Other products are bought directly when the device is
     * R-licensed or discountRemainder is "NO", and otherwise go through the confirmation dialog.
     */
    View.OnClickListener mPurchaseButtonClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
			// Hides the product list while the purchase runs. It comes back only through
			// setWaitScreen(false), which onFailed and getSubscriptionInfoCompleted call.
			setWaitScreen(true);
			
			if (v.getId() == R.id.button_purchase1) {
				selectedProduct = (VersionCurrentSAXParser.Product)productList.get(0);
				selectedButton = buttonPurchase1;
			}
			else if (v.getId() == R.id.button_purchase2) {
				selectedProduct = (VersionCurrentSAXParser.Product)productList.get(1);
				selectedButton = buttonPurchase2;
			}
			else if (v.getId() == R.id.button_purchase3) {
				selectedProduct = (VersionCurrentSAXParser.Product)productList.get(2);
				selectedButton = buttonPurchase3;
			}
			else {
				selectedProduct = (VersionCurrentSAXParser.Product)productList.get(0);
				selectedButton = buttonPurchase1;
			}
			
			// tip 2: deneme premium aboneliği
			if (selectedProduct.getType() == 2)
				purchaseManager.requestPremiumTrialSubscription();
			else {
				if (isRActive || discountRemainder.equals("NO")) // bu iki durumda tekrar kullanıcıya sormaya gerek yok
					doPurchaseAlertPositiveClick(selectedProduct, selectedButton);
				else
					showPurchaseAlertDialog();
			}
    	}
	};
	/**
	 * The subclass performs the actual purchase. It is called either straight from the click
	 * listener or from the confirmation dialog's positive button, always with the stored product
	 * and button.
	 */
	protected abstract void doPurchaseAlertPositiveClick(VersionCurrentSAXParser.Product selectedProduct,
			StatefulButton selectedButton);
	
	/**
	 * The order matters here: views and flags first, then the wait screen, then initActivity,
	 * which prepares the subclass state, and last the subscription request that uses
	 * purchaseManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_store_manager);
		
		storeContext = this;
		mActivity = this;

		// Ürün butonları için focus çerçeve renkleri
		focusedDrawable = new GradientDrawable();
        focusedDrawable.setShape(GradientDrawable.RECTANGLE); //<shape>
        // Stroke width 3 in opaque cyan (ARGB), an opaque blue fill and corner radius 5 make up
        // the highlight look.
        focusedDrawable.setStroke(3, 0xff00ffff); //<stroke>
        focusedDrawable.setColor(0xff0000ff); //<color>
        focusedDrawable.setCornerRadius(5); //<corners>    
        
		// All three buttons share one label. Product titles go into the separate title text views
		// instead.
		buttonPurchase1 = ((StatefulButton)findViewById(R.id.button_purchase1)); 
		buttonPurchase1.setText(getString(R.string.box_purchase_button_title)); 
		buttonPurchase2= ((StatefulButton)findViewById(R.id.button_purchase2)); 
		buttonPurchase2.setText(getString(R.string.box_purchase_button_title));
		buttonPurchase3= ((StatefulButton)findViewById(R.id.button_purchase3)); 
		buttonPurchase3.setText(getString(R.string.box_purchase_button_title));
		
		// Missing keys default to false, so a device with no stored flags is treated as
		// non-premium, non-R and non-Europe.
		SharedPreferences sharedPref = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
		isPremiumAllowed = sharedPref.getBoolean("premiumallowed", false);
		isRActive = sharedPref.getBoolean("ractive", false);
		isEurope = sharedPref.getBoolean("europe", false);		
		
		// The wait screen stays up until getSubscriptionInfoCompleted or onFailed hides it.
		setWaitScreen(true);
		
		initActivity();
		
        // The stored server address is placed into the login_url format string, so the URL depends
        // on what the "msip" key holds.
        String defMaxSipServerURL = sharedPref.getString("msip", "");
        String loginUrl_ = String.format(getString(R.string.login_url), 
        		defMaxSipServerURL);
        
        purchaseManager.getSubscriptionInfo(loginUrl_);
	}

	protected abstract void initActivity();

	/**
	 * Builds the product rows and info text from the data now in purchaseManager, then swaps the
	 * wait screen for the product list.
	 */
	public void getSubscriptionInfoCompleted() {
		createProductListWithInfoAndSubsManagement();
		
		setWaitScreen(false);
	}		
	
    /**
     * Builds the subscription message first, then fills at most three product rows. Afterwards it
     * applies, in order, the premium, R-licence and agent-device overrides. Because the agent
     * check runs last, it hides every row no matter what came before.
     */
    private void createProductListWithInfoAndSubsManagement() {
        SharedPreferences sharedPref = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        
        boolean isAgentDevice = sharedPref.getBoolean("agent_device", false);
        
        boolean trialPremiumSubsUsed = sharedPref.getBoolean("trialPremiumSubsUsed", false);
        String csip = sharedPref.getString("csip", "");
        
        String premiumMessageString = "", subsMessageString = "", msg_ = "";
        // The premium expiry is only checked for being non-empty. It is not compared with the
        // current time.
        if (purchaseManager.isPremium  && (purchaseManager.premiumExpiryDateStr.length() > 0)) {
			premiumMessageString = String.format(getString(R.string.valid_premium_subs_info_text_box), purchaseManager.premiumExpiryDateStr);
		}
        // The standard expiry is parsed as dd-MM-yyyy. For example, "01-01-2000" is in the past,
        // so no standard message is shown. A parse failure is logged and also leaves the message
        // empty.
        if (purchaseManager.subsExpiryDateStr.length() > 0)
        	try {
        		Long standardExpiryDateInMilliSec = (new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(purchaseManager.subsExpiryDateStr)).getTime();
        		if (standardExpiryDateInMilliSec > UtilsManager.currentTimeMillis())
        			subsMessageString = String.format(getString(R.string.valid_subs_info_text_box), purchaseManager.subsExpiryDateStr);
        	}
        	catch (Exception e) {
        		Log.e("createProductListWithInfoAndSubsManagement", e.toString());
        	}
        
        // With no message, boxDescription is shown. Otherwise the text is a leading newline plus
        // the premium and standard messages, with the extension hint added only on non-agent
        // devices.
        if (!((premiumMessageString.length() > 0) || (subsMessageString.length() > 0)))
        	msg_ = boxDescription; // kullanıcı browser'dan abone olmadıysa başlangıçtaki mesaj
        else {
        	msg_ = "\n" + premiumMessageString + subsMessageString;
        	if (!isAgentDevice) // acente cihazından uzatılmasın
        		msg_ += "\n" + getString(R.string.subs_extension_info);
        }   
        
        deviceIdTextView = (TextView) findViewById(R.id.deviceIdTextView);
        deviceIdTextView.setText(purchaseManager.deviceId);
        // odağın metinlerden kaymaması için eklenmiştir. parent view'e de focusable false eklenerek de sağlanabilir
        deviceIdTextView.setFocusable(false);
        
        subsInfoTextTitle = (TextView)findViewById(R.id.subscription_privilages_text);
        subsInfoTextTitle.setText(msg_);
        // odağın metinlerden kaymaması için eklenmiştir. parent view'e de focusable false eklenerek de sağlanabilir
        subsInfoTextTitle.setFocusable(false);
        
        final LinearLayout linlaSubsProduct1 = (LinearLayout)findViewById(R.id.linlaSubsProduct1);
        final LinearLayout linlaSubsProduct2 = (LinearLayout)findViewById(R.id.linlaSubsProduct2);
        final LinearLayout linlaSubsProduct3 = (LinearLayout)findViewById(R.id.linlaSubsProduct3);
        
        // A null list counts as zero products, so every row gets hidden.
        int productListSize = productList != null ? productList.size() : 0;
        // Row 1 is made INVISIBLE and keeps its space, while rows 2 and 3 become GONE and
        // collapse.
        if (productListSize > 0) {
	        final ImageView LeftImage = ((ImageView)findViewById(R.id.product_image1));
	        final TextView LeftText = (TextView) findViewById(R.id.product_title1);
	        
	        buttonPurchase1.setVisibility(View.VISIBLE);
	        
	        VersionCurrentSAXParser.Product prodLeft = (VersionCurrentSAXParser.Product)productList.get(0);
	        //bw store için dosyalar csip/conf/images dizininden almacağız bundan dolayı url'yi buraya uygun yapmalıyız
	        String pathtoimage = "https://" + csip + "/conf/images/";
	        ImageLoader.getInstance(storeContext).displayImage(pathtoimage, prodLeft.getImage(), LeftImage);
	        LeftText.setText(prodLeft.getTitle());
	        // Each button stores its request code (2001, 2002 and 2003 by row), SKU and type.
	        // setButtonEnabled, setButtonUnFocused and deviceSetPremium read the type later.
	        buttonPurchase1.setRequestCode(2001);
	        buttonPurchase1.setSKU(prodLeft.getSKU());
	        buttonPurchase1.setType(prodLeft.getType());
	        buttonPurchase1.setOnClickListener(mPurchaseButtonClickListener);
			// Only the first button starts highlighted and takes focus. Buttons 2 and 3 start with
			// their resource backgrounds.
			buttonPurchase1.setBackground(focusedDrawable);	        
			buttonPurchase1.setFocusable(true);
			buttonPurchase1.requestFocus();
			setButtonEnabled(buttonPurchase1);
		}
		else
			linlaSubsProduct1.setVisibility(View.INVISIBLE);
		
		if (productListSize > 1) {
			final ImageView CenterImage = ((ImageView)findViewById(R.id.product_image2));
			final TextView CenterText = (TextView) findViewById(R.id.product_title2);
			
			buttonPurchase2.setVisibility(View.VISIBLE);
			
	        VersionCurrentSAXParser.Product prodCenter = (VersionCurrentSAXParser.Product)productList.get(1);
	        //bw store için dosyalar csip icindeki conf/images dizininden almacağız bundan dolayı url'yi buraya uygun yapmalıyız
	        String pathtoimage = "https://" + csip + "/conf/images/";        
	        ImageLoader.getInstance(storeContext).displayImage(pathtoimage, prodCenter.getImage(), CenterImage);
	        CenterText.setText(prodCenter.getTitle());
	        buttonPurchase2.setRequestCode(2002);
	        buttonPurchase2.setSKU(prodCenter.getSKU());
	        buttonPurchase2.setType(prodCenter.getType());
	        buttonPurchase2.setOnClickListener(mPurchaseButtonClickListener);
	        buttonPurchase2.setBackgroundResource(R.drawable.purchase);	 	        
	        buttonPurchase2.setFocusable(true);				
			setButtonEnabled(buttonPurchase2);
		}
		else
			linlaSubsProduct2.setVisibility(View.GONE);
		
        if (productListSize > 2) {
	        final ImageView RightImage = ((ImageView)findViewById(R.id.product_image3));
	        final TextView RightText =  (TextView) findViewById(R.id.product_title3);
	        
	        buttonPurchase3.setVisibility(View.VISIBLE);
	        
	        VersionCurrentSAXParser.Product prodRight = (VersionCurrentSAXParser.Product)productList.get(2);
	        //bw store için dosyalar csip/conf/images dizininden almacağız bundan dolayı url'yi buraya uygun yapmalıyız
	        String pathtoimage = "https://" + csip + "/conf/images/";        
	        ImageLoader.getInstance(storeContext).displayImage(pathtoimage, prodRight.getImage(), RightImage);
	        RightText.setText(prodRight.getTitle());
	        buttonPurchase3.setRequestCode(2003);
	        buttonPurchase3.setSKU(prodRight.getSKU());
	        buttonPurchase3.setType(prodRight.getType());
	        buttonPurchase3.setOnClickListener(mPurchaseButtonClickListener);
	        buttonPurchase3.setBackgroundResource(R.drawable.restore_button);

	        buttonPurchase3.setFocusable(true);					
			setButtonEnabled(buttonPurchase3);
	     }
	     else
			linlaSubsProduct3.setVisibility(View.GONE);
		
        // Hides the trial rows once the trial was used or premium is already active.
        if (trialPremiumSubsUsed || purchaseManager.isPremium)
			deviceSetPremium();
        
        // On R-licensed devices the device id stays in the layout but is not visible.
        if (isRActive) {
        	deviceIdTextView.setVisibility(View.INVISIBLE);
        }
        
		// Agent devices see no product rows and no subscription warning at all.
		if (isAgentDevice) {
			linlaSubsProduct1.setVisibility(View.INVISIBLE);
			linlaSubsProduct2.setVisibility(View.INVISIBLE);
			linlaSubsProduct3.setVisibility(View.INVISIBLE);
			
			((TextView)findViewById(R.id.subscription_warning)).setVisibility(View.INVISIBLE);
		}
    }
  
    /**
     * Hides any row whose button has type 2. Buttons 1 and 2 are checked with else-if, so at most
     * one of them is hidden, while button 3 is checked on its own. For example, types 0, 2, 2 hide
     * rows 2 and 3, but types 2, 2, 0 hide only row 1. A null type means the button was never set
     * up.
     */
    public void deviceSetPremium() {
		final LinearLayout linlaSubsProduct1 = (LinearLayout)findViewById(R.id.linlaSubsProduct1);
		final LinearLayout linlaSubsProduct2 = (LinearLayout)findViewById(R.id.linlaSubsProduct2);
		final LinearLayout linlaSubsProduct3 = (LinearLayout)findViewById(R.id.linlaSubsProduct3);
		
		if ((buttonPurchase1.getType() != null) && (buttonPurchase1.getType() == 2))
			linlaSubsProduct1.setVisibility(View.INVISIBLE);
		else if ((buttonPurchase2.getType() != null) && (buttonPurchase2.getType() == 2))
			linlaSubsProduct2.setVisibility(View.GONE);
		
		if ((buttonPurchase3.getType() != null) && (buttonPurchase3.getType() == 2))
			linlaSubsProduct3.setVisibility(View.GONE);
    }
    
	/**
	 * Enables a button according to its type: type 0 follows canMakeStandartPurchase and type 1
	 * follows canMakePremiumPurchase. Type 2 reads the trial flag from preferences on each call,
	 * so a newly stored flag takes effect. A null type or any other value leaves the button as it
	 * is.
	 */
	protected void setButtonEnabled(StatefulButton statefulButton) {
		if (statefulButton.getType() == null)
			return;
		
		// tip 0: standart, 1: premium, 2: deneme premium
		if (statefulButton.getType() == 0)
			statefulButton.setEnabled(purchaseManager.canMakeStandartPurchase);
		else if (statefulButton.getType() == 1)
			statefulButton.setEnabled(purchaseManager.canMakePremiumPurchase);
		else if (statefulButton.getType() == 2) {
			SharedPreferences sharedPref = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
			boolean trialPremiumSubsUsed = sharedPref.getBoolean("trialPremiumSubsUsed", false);
			statefulButton.setEnabled(!trialPremiumSubsUsed);
			// A used trial button also loses the highlight and falls back to the restore_button
			// background.
			if (trialPremiumSubsUsed)
				setButtonUnFocused(statefulButton);
		}
    }
	
	/**
	 * Runs the type checks on all three buttons again, which disables the trial button once its
	 * flag is stored.
	 */
	public void premiumRequestTrialDuplicate() {
        // trial premium aboneligi daha once alindi. tekrar alamaz         
        setButtonEnabled(buttonPurchase1);
        setButtonEnabled(buttonPurchase2);
        setButtonEnabled(buttonPurchase3);
	}
	
	/**
	 * Builds the info text. Premium alone gives the premium text, and premium plus standard gives
	 * both texts. Standard alone first gets the fallback text from the else branch, which the
	 * standard text then replaces. Neither gives only the fallback text, without the newline or
	 * the extension hint.
	 */
	public void processSuccessfulSubscription(boolean isNewSubscription) {
		String strMsg ="";		
		
		String subInfoMsg = "";
		if (purchaseManager.isPremium)
			subInfoMsg += String.format(getString(R.string.valid_premium_subs_info_text_box), purchaseManager.premiumExpiryDateStr);
		else
			subInfoMsg += "Bilinmeyen abonelik bitiş tarihi. Daha sonra yeniden deneyiniz.";
		if (purchaseManager.isStandard) {
			if (purchaseManager.isPremium)
				subInfoMsg += String.format(getString(R.string.valid_subs_info_text_box), purchaseManager.subsExpiryDateStr);
			else
				subInfoMsg = String.format(getString(R.string.valid_subs_info_text_box), purchaseManager.subsExpiryDateStr);
		}
		
		if (purchaseManager.isStandard || purchaseManager.isPremium)
			strMsg += "\n" + subInfoMsg + "\n" + getString(R.string.subs_extension_info);
		else
			strMsg += subInfoMsg;

		subsInfoTextTitle.setText(strMsg);
		
		setButtonEnabled(buttonPurchase1);
		setButtonEnabled(buttonPurchase2);
		setButtonEnabled(buttonPurchase3);
		
		// Only a new subscription shows the success dialog, which keeps the user on this screen.
		if (isNewSubscription)
			displayInformUserAlertDialogFragment(mActivity.getString(R.string.successful_purchase_message), false, true);
	}
	
	abstract protected void doPurchaseAlertNegativeClick(); 
	abstract public String getCancelSubsInfoText();
	
	/**
	 * purchaseTime holds seconds as text and is multiplied by 1000 to get milliseconds, so "1000"
	 * becomes 1,000,000 ms. A non-numeric value throws NumberFormatException. The date is shown as
	 * dd/MM/yyyy in the default locale.
	 */
	public void cancellationSucceeded(String ProductSKU, String purchaseTime) {
		Long purchTime = Long.parseLong(purchaseTime) * 1000;
		
		Date date = new Date(purchTime);
		DateFormat simplifiedDate = new SimpleDateFormat("dd/MM/yyyy");
		
		// The subclass text receives the SKU as the first format argument and the date as the
		// second.
		String ss = String.format(getCancelSubsInfoText(), ProductSKU, simplifiedDate.format(date));
		new AlertDialog.Builder(mActivity)
			.setCancelable(false)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setTitle(R.string.usermessage_dialog_notify)
        	.setNeutralButton(R.string.usermessage_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
		        }
        	})
			.setMessage(ss)
            .create().show();
	}
	
	protected void showPurchaseAlertDialog() {
		// Uses the same "dialog" tag as the inform dialog.
		DialogFragment dialog = PurchaseAlertDialogFragment.newInstance(R.string.purchase_alert_dialog_title);
		dialog.show(getSupportFragmentManager(), "dialog");
	}	
	
    public void displayInformUserAlertDialogFragment(String msg, boolean canGoBack, boolean isOkBttnTitle) {
		DialogFragment dialog = InformUserAlertDialogFragment.newInstance(msg, mActivity, canGoBack, isOkBttnTitle);
		dialog.show(getSupportFragmentManager(), "dialog");
	}	
    
	/**
	 * Confirmation dialog for a purchase. Its host must be a BoxStoreManagerActivity, because
	 * every handler casts getActivity() and reads selectedProduct and selectedButton from it.
	 */
	public static class PurchaseAlertDialogFragment extends DialogFragment {
    	
    	public static PurchaseAlertDialogFragment newInstance(int title) {
            PurchaseAlertDialogFragment frag = new PurchaseAlertDialogFragment();
            
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            
            return frag;
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");

            return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(R.string.purchase_alert_dialog_message)
                .setPositiveButton(R.string.purchase_alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With no stored product, the host shows the product-not-found error
							// through onFailed instead of buying.
							if (((BoxStoreManagerActivity)getActivity()).selectedProduct != null) {
								((BoxStoreManagerActivity)getActivity()).
									doPurchaseAlertPositiveClick(
											((BoxStoreManagerActivity)getActivity()).selectedProduct,
											((BoxStoreManagerActivity)getActivity()).selectedButton);
							}
							else // ürün çekilemedi bir nedenden dolayı itibaren gelsin.
								((BoxStoreManagerActivity)getActivity()).onFailed(getString(R.string.error_message_product_not_found), false, false);
						}
                    }
                )
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {				    	
						// Acting only on ACTION_UP runs the negative hook once per back press
						// rather than on both the down and up events. Every other key returns
						// false and gets normal handling.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {		    		
					   	    dialog.cancel();
					   	    ((BoxStoreManagerActivity)getActivity()).doPurchaseAlertNegativeClick();
					   	    return true;
					    }
					    return false; // pass on to be processed as normal
					}
				}).create();
		}
    }
	
    
	/**
	 * Shows a message with an OK button that can send the user back. The message and title id
	 * travel in the arguments. The activity and canGoBack are static fields, so the latest
	 * newInstance call sets them for every instance.
	 */
	public static class InformUserAlertDialogFragment extends DialogFragment {
    	
    	private static Activity mActivity;
    	private static boolean canGoBack;
    	
    	public static InformUserAlertDialogFragment newInstance(String msg, Activity activity,  Boolean back, Boolean isOkButtonTitle) {
            InformUserAlertDialogFragment frag = new InformUserAlertDialogFragment();
            
            Bundle args = new Bundle();
            args.putString("message", msg);
            // The title is the OK string when isOkButtonTitle is true and the error string
            // otherwise.
            args.putInt("TitleResId", isOkButtonTitle ? R.string.usermessage_dialog_ok : R.string.usermessage_dialog_error);
            frag.setArguments(args);
            // Not cancelable, so only the neutral button closes the dialog.
            frag.setCancelable(false);
            
            mActivity = activity;
            canGoBack = back;

            return frag;
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String msg  = getArguments().getString("message");
            int titleResId = getArguments().getInt("TitleResId");

            return new AlertDialog.Builder(getActivity())
                	.setIcon(android.R.drawable.ic_dialog_alert)
                	.setTitle(titleResId)
                	.setNeutralButton(R.string.usermessage_dialog_ok, new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int which) {		 
                			// Once the button closes the dialog, the activity stored by the latest
                			// newInstance is sent back when canGoBack is set.
                			if (InformUserAlertDialogFragment.canGoBack)
                				mActivity.onBackPressed();
                		}
                	})
                	.setMessage(msg)
                	.create();
		}
		/**
		 * Commits with commitAllowingStateLoss, so showing the dialog after the activity has saved
		 * its state does not throw. Any other IllegalStateException is swallowed, and then no
		 * dialog appears.
		 */
		@Override
		public void show(FragmentManager manager, String tag) {
		    try {
		    	FragmentTransaction ft = manager.beginTransaction();
		    	ft.add(this, tag);
		        ft.commitAllowingStateLoss();
		    } catch (IllegalStateException ignored) {

		    }
		}
    }
	
	/**
	 * Shows either the wait screen or the product list, never both.
	 */
	public void setWaitScreen(boolean set) {
		findViewById(R.id.waitScreen).setVisibility(set ? View.VISIBLE : View.GONE);
		findViewById(R.id.linlaProductList).setVisibility(set ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Reads each button's focus state before the framework handles the key, then swaps only the
	 * backgrounds. Up moves the highlight from 3 to 2 or from 2 to 1, and on button 1 it keeps 1
	 * and resets the visible others. Down moves from 1 to 2 or from 2 to 3 when the target is
	 * shown, and keeps 3 highlighted on button 3. The actual focus move still comes from
	 * super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean button1Focus = false;
		// Button 1 counts as focused only while it is also shown, because its row may be hidden
		// yet still focused.
		if (buttonPurchase1.isFocused() && buttonPurchase1.isShown())
			button1Focus = true;
		
		boolean button2Focus = buttonPurchase2.isFocused();
		boolean button3Focus = buttonPurchase3.isFocused();
		boolean button2Show = buttonPurchase2.isShown();
		boolean button3Show = buttonPurchase3.isShown();
		
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (!button1Focus && !button2Focus && button3Focus) { // 2. yukarı basılırsa
				setButtonFocused(buttonPurchase2);
				setButtonUnFocused(buttonPurchase3);
			}
			else if (!button1Focus && button2Focus && !button3Focus) { // 3. yukarı basılırsa
				setButtonFocused(buttonPurchase1);
				setButtonUnFocused(buttonPurchase2);
			}
			else if (button1Focus && !button2Focus && !button3Focus) {
				setButtonFocused(buttonPurchase1);
				
				if (button2Show)
					setButtonUnFocused(buttonPurchase2);
				if (button3Show)
					setButtonUnFocused(buttonPurchase3);
			}
		}
	    else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (button1Focus && !button2Focus && !button3Focus) {
				if (button2Show) {
					setButtonFocused(buttonPurchase2);
					setButtonUnFocused(buttonPurchase1);
				}
			}
			else if (!button1Focus && button2Focus && !button3Focus) {
				if (button3Show) {
					setButtonFocused(buttonPurchase3);
					setButtonUnFocused(buttonPurchase2);
				}
			}
			else if (!button1Focus && !button2Focus && button3Focus) {
				setButtonUnFocused(buttonPurchase1);
				
				if (button2Show)
					setButtonUnFocused(buttonPurchase2);
				if (button3Show)
					setButtonFocused(buttonPurchase3);
			}
	    }

		return super.onKeyDown(keyCode, event);
	}
	
	private void setButtonFocused(StatefulButton purchase2) {
		purchase2.setBackground(focusedDrawable);
	}		
	
	/**
	 * A button with a type other than 2 gets the purchase background. Type 2, or a null type, gets
	 * restore_button.
	 */
	private void setButtonUnFocused(StatefulButton purchasedButton) {
		Integer purchButton1Type = purchasedButton.getType();
		if ((purchButton1Type != null) && (purchButton1Type != 2))
			purchasedButton.setBackgroundResource(R.drawable.purchase); 
		else
			purchasedButton.setBackgroundResource(R.drawable.restore_button);		
	}
	
	/**
	 * Hides the wait screen after queuing the dialog, so the product list reappears behind the
	 * message.
	 */
	public void onFailed(String serverMessage, boolean canGoBack, boolean isOkBttnTitle) {
		displayInformUserAlertDialogFragment(serverMessage, canGoBack, isOkBttnTitle);
		setWaitScreen(false);
	}
}
