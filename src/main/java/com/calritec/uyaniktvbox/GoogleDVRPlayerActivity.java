/*
 * Replaces the DVR player's subscription alert with a dialog that offers to leave the player for
 * GoogleStoreManagerActivity. The alert is shown through DialogFragment.show, and any exception it
 * throws is logged instead of being passed on.
 */
package com.calritec.uyaniktvbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calritec.uyaniktvboxlib.DVRPlayerActivity;

import tv.euroturk.uyaniktvbox.R;

public class GoogleDVRPlayerActivity extends DVRPlayerActivity {

   @Override
   public void showSubscriptionAlert(String message) {
      try {
         SubscriptionAlertDialogFragment newFragment = SubscriptionAlertDialogFragment.newInstance(message);
         // show() commits the fragment with a regular commit, which throws if the activity has
         // already saved its state. This is why it sits inside the try block.
         newFragment.show(getSupportFragmentManager(), "dialog");
      } catch (Exception e) {
         Log.e("GoogleDVRPlayerActivity", "showSubscriptionAlertDialog", e);
      }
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
         String message = getArguments().getString("message");

         return new AlertDialog.Builder(getActivity())
             .setIcon(android.R.drawable.ic_dialog_alert)
             .setTitle(R.string.usermessage_dialog_reminder)
             .setMessage(message)
             .setNeutralButton(R.string.usermessage_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                   // The player is finished before the store manager is started, so going back
                   // from the store does not return to the player.
                   getActivity().finish();
                   Intent googleStoreManagerActivity = new Intent(getActivity(), GoogleStoreManagerActivity.class);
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
   }
}
