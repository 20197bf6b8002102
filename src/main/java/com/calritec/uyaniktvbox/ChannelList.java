/*
 * Supplies the channel list screen with its Google Play behaviour: opening the TV guide, DVR
 * player and store manager screens, building the subscription URL, loading products into
 * GooglePurchaseManager, showing a subscription reminder and pacing in-app review prompts.
 * Settings are read from and written to the "com.calritec.uyaniktvbox.defaults" preferences. The
 * settings and editor fields opened in onCreate are shared by the review pacing code. That code
 * keeps three values there across launches: the last prompt time, the usage total since then and
 * the current usage threshold.
 */
package com.calritec.uyaniktvbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.calritec.uyaniktvboxlib.BaseChannelList;
import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ChannelsSAXParser;

import java.util.ArrayList;

import tv.euroturk.uyaniktvbox.R;

public class ChannelList extends BaseChannelList implements GooglePurchaseManagerDelegate {
  private SharedPreferences settings;
  private SharedPreferences.Editor editor;
  /**
   * Usage total needed before the next review prompt, loaded from "minappusagetime" (default
   * 108000) and doubled after each prompt, e.g. 108000, then 216000, then 432000.
   */
  private long minAppUsageTime;
  private GooglePurchaseManager googlePurchaseManager;


  @Override
  public void skuDetailsSuccessful() {
  }


  @Override
  protected void getProductList() {
    // The same manager both supplies the product ids and is initialised with them.
    ArrayList skuList = googlePurchaseManager.getProductList();
    googlePurchaseManager.initPurchaseManager(skuList);
  }

  @Override
  public String getSubscriptionURL() {
    SharedPreferences defaultSettings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", MODE_PRIVATE);
    // An unset "msip" yields an empty string, which is still substituted into the URL format.
    String msip = defaultSettings.getString("msip", "");
    return String.format(getString(R.string.subscription_url_box), msip);
  }

  @Override
  public String getCancelSubsInfoText() {
    return getString(R.string.google_subcription_cancel_info);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // appType and the fields below are assigned before super.onCreate, so they are already set if
    // the base class calls the overridden hooks during its own setup.
    appType = "Box";

    settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", MODE_PRIVATE);
    editor = settings.edit();
    minAppUsageTime = settings.getLong("minappusagetime", 108000);

    googlePurchaseManager = GooglePurchaseManager.getInstance(this, this);

    super.onCreate(savedInstanceState);

    if (textAppName != null) {
      textAppName.setText(getString(R.string.app_name));
    }
  }

  @Override
  protected void showAppReviewIfNecessary() {
    // Times are kept in whole seconds since the epoch, so 2592000 below is 30 days (30 × 86400).
    long currentTime = System.currentTimeMillis() / 1000;
    long lastReviewOfferTime = settings.getLong("lastreviewoffertime", 0);
    long totalTimeSpentInAppSinceLastReviewOffer = settings.getLong("totaltimespentinappsincelastreviewoffer", 0);

    // Offer a review at most every 30 days, doubling the required usage time each time
    if (lastReviewOfferTime > 0) {
      // A prompt needs both enough usage and 30 days since the last one. For example, with the
      // default threshold 108000, a usage total of 120000 and a last prompt 31 days ago, the
      // counter is reset, the time is restamped, the threshold becomes 216000 and the review is
      // shown.
      if (totalTimeSpentInAppSinceLastReviewOffer >= minAppUsageTime && currentTime - lastReviewOfferTime >= 2592000L) {
        editor.putLong("totaltimespentinappsincelastreviewoffer", 0);
        editor.putLong("lastreviewoffertime", currentTime);
        minAppUsageTime *= 2;
        editor.putLong("minappusagetime", minAppUsageTime);
        showAppReview();
      }
    } else {
      // The first call only records a start time, so no prompt can appear until at least 30 days
      // later.
      editor.putLong("lastreviewoffertime", currentTime);
    }

    // commit writes synchronously on every call, including calls where nothing was changed.
    editor.commit();
  }

  @Override
  protected void startTVGuideViewActivity() {
    Intent tvGuideIntent = new Intent(this, GoogleTVGuideViewActivity.class);
    startActivity(tvGuideIntent);
  }

  @Override
  protected void startDVRPlayerActivity(int channelIndex, long startTime) {
    ChannelListManager channelListManager = ChannelListManager.getInstance(this);

    try {
      // Any exception from the channel lookup or the intent setup is only logged, and no player is
      // started.
      ChannelsSAXParser.Channel ch = channelListManager.getVisibleChannel(channelIndex);

      Intent DVRPlayerIntent = new Intent(this, GoogleDVRPlayerActivity.class);
      DVRPlayerIntent.putExtra("com.calritec.uyaniktvbox.CHANNEL_URL", ch.getAddress());
      DVRPlayerIntent.putExtra("com.calritec.uyaniktvbox.CHANNEL_NAME", ch.getChName());
      DVRPlayerIntent.putExtra("com.calritec.uyaniktvbox.CHANNEL_TVGUIDE_NAME", ch.getName());
      // This key uses the prefix "com.calritec.uyaniktv", unlike the three keys above, so the
      // receiving activity must read it exactly as written.
      DVRPlayerIntent.putExtra("com.calritec.uyaniktv.CHANNEL_START_TIME", startTime);
      startActivity(DVRPlayerIntent);
    } catch (Exception e) {
      Log.e("ChannelList", "startDVRPlayerActivity Exception", e);
    }
  }

  @Override
  protected void openStoreManager() {
    Intent storeManagerIntent = new Intent(this, GoogleStoreManagerActivity.class);
    startActivity(storeManagerIntent);
  }

  @Override
  protected void showSubscriptionAlert(String message) {
    SubscriptionAlertDialogFragment newFragment = SubscriptionAlertDialogFragment.newInstance(message);
    androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.add(newFragment, null);
    // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
    // state, instead of throwing IllegalStateException, at the cost of the dialog possibly not
    // being restored.
    ft.commitAllowingStateLoss();
  }

  public static class SubscriptionAlertDialogFragment extends androidx.fragment.app.DialogFragment {
    public SubscriptionAlertDialogFragment() {
    }

    public static SubscriptionAlertDialogFragment newInstance(String message) {
      SubscriptionAlertDialogFragment f = new SubscriptionAlertDialogFragment();
      Bundle args = new Bundle();
      args.putString("message", message);
      f.setArguments(args);
      return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The message comes only from newInstance. A fragment built with the bare constructor has no
      // arguments, so getArguments() returns null here.
      String message = getArguments().getString("message");

      return new AlertDialog.Builder(getActivity())
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(R.string.usermessage_dialog_reminder)
          .setMessage(message)
          .setNeutralButton(R.string.usermessage_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              Intent googleStoreManagerActivity = new Intent(mActivity, GoogleStoreManagerActivity.class);
              startActivity(googleStoreManagerActivity);
            }
          })
          .setNegativeButton(R.string.usermessage_dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.cancel();
            }
          })
          .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      // Puts a fixed entry into the bundle before the superclass saves its own state, so the saved
      // bundle is never empty.
      outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
      super.onSaveInstanceState(outState);
    }
  }


  /**
   * Runs two asynchronous steps: it first requests a ReviewInfo and, only if that succeeds,
   * launches the review flow on mActivity. Failures of the launch are logged under the tag "err".
   */
  protected void showAppReview() {
    final ReviewManager manager = ReviewManagerFactory.create(this);
    Task<ReviewInfo> request = manager.requestReviewFlow();
    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
      @Override
      public void onComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
          ReviewInfo reviewInfo = task.getResult();

          Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
          flow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
            }
          });
          flow.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
            }
          });
          flow.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
              Log.e("err", e.getMessage());
            }
          });

        } else {
          task.getException().getMessage();
        }
      }
    });
  }

}
