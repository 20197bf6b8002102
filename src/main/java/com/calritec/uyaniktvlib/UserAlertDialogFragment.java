/*
 * Shows a one-button alert dialog with a message, an info or error title and icon, and optionally
 * finishes the activity on OK. The factory methods set the static style fields and put the message
 * into the fragment arguments. onCreateDialog reads both to build the dialog, and the OK listener
 * checks the returning flag.
 */
package com.calritec.uyaniktvlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Title, icon and isReturning are static, so the values from the most recent factory call apply
 * to whichever dialog is shown. A returning dialog finishes the activity that shows it now.
 */
public class UserAlertDialogFragment extends DialogFragment
{
    private static String title;
    private static int icon;
    private static boolean isReturning = false;
    
    private static UserAlertDialogFragment newBaseInstance(String userMessage, Activity activity, Boolean isError)
    {
    	 UserAlertDialogFragment frag = new UserAlertDialogFragment();
         Bundle args = new Bundle();
         args.putString("message", userMessage);
         frag.setArguments(args);
         // Not cancelable, so back presses and outside touches do not close it; only the OK button
         // does. isError must not be null because it is unboxed in the if.
         frag.setCancelable(false);
         if (isError)
         {
             title = activity.getString(R.string.usermessage_dialog_error);
             icon = android.R.drawable.ic_dialog_alert;
         }
         else
         {
             title = activity.getString(R.string.usermessage_dialog_info);
             icon = android.R.drawable.ic_dialog_info;
         }
         return frag;
    }
    
    public static UserAlertDialogFragment newInstance(String userMessage, Activity activity, Boolean isError)
    {
        isReturning = false;
        return newBaseInstance(userMessage, activity, isError);
    }
    
    /**
     * Pressing OK also finishes the activity that shows the dialog.
     */
    public static UserAlertDialogFragment newReturningInstance(String userMessage, Activity activity, Boolean isError)
    {
    	isReturning = true;
    	return newBaseInstance(userMessage, activity, isError);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The message comes from the arguments bundle, while title and icon are read from the
        // static fields at the moment the dialog is created.
        String strMessage = getArguments().getString("message");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setIcon(icon);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(strMessage);
        alertDialogBuilder.setNeutralButton(R.string.usermessage_dialog_ok, mDialogClickListener);
        return alertDialogBuilder.create();
    }
    
    @Override
    public void show(FragmentManager manager, String tag)
    {
        try
        {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            // commitAllowingStateLoss lets the dialog be added even after the activity state is
            // saved. An IllegalStateException that is still thrown is ignored, and the dialog is
            // simply not shown.
            transaction.commitAllowingStateLoss();
        }
        catch (IllegalStateException ignored)
        {
        }
    }
    
    DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        	// Both the flag and the activity are read at click time, not when the dialog was
        	// built.
        	if(isReturning)
        		getActivity().finish();
        }
    };    
    
    
}
