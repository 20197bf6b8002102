/*
 * Loads a help page in a web view with JavaScript enabled. The address is a base help URL from the
 * intent extras followed by one URL-encoded string. That string joins, with semicolons, the device
 * ID, the logged-in user ID, the device manufacturer and model, the Android release, the app
 * version and a server optimization flag. When no device ID was passed, an alert dialog is shown
 * and no page is loaded.
 */
package com.calritec.uyaniktvlib;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import java.net.URLEncoder;

// Provides help to the users about the app
@SuppressLint("SetJavaScriptEnabled") 
public class HelpViewActivity extends FragmentActivity 
{    
    private WebView helpView;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_helpview);

        helpView = findViewById(R.id.helpView);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        helpView.setWebViewClient(new WebViewClient());

        WebSettings helpViewSettings = helpView.getSettings();
        helpViewSettings.setJavaScriptEnabled(true);
        // Define variables to store values which will be appended to the help URL
        String manufacturer = "";
        String model = "";

        try
        {
            // If encoding fails, these stay empty, and their segments in the joined string are
            // blank.
            manufacturer = "Manufacturer=" + URLEncoder.encode(Build.MANUFACTURER,"UTF-8");
            model = "Model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
        }
        catch (Exception ex)
        {
            Log.e("HelpViewActivity", ex.toString());
        }
        // Gets the version of android 
        String os = "OS=" + Build.VERSION.RELEASE;
        // Defines the variable for storing app version
        String appVersion = "AppVersion=";

        try
        {
            // Gets the app version
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the segment stays as "AppVersion=" with no value.
            appVersion = appVersion + pInfo.versionName;
        }
        catch (Exception ex)
        {
            Log.e("ChannelList", "Error getting version");
        }
        // Retrieves data from the intent
        Bundle extras = getIntent().getExtras();
        String baseHelpURL = extras.getString("com.calritec.uyaniktvlib.BASE_HELP_URL");
        String deviceID = extras.getString("com.calritec.uyaniktvlib.UNIQUE_DEVICE_ID");
        String loggedInUserID = extras.getString("com.calritec.uyaniktvlib.LOGGEDIN_USERID");
        // getBoolean returns false when the extra is absent, which gives "so=false".
        String boolVal = "so=" +  extras.getBoolean("com.calritec.uyaniktvlib.SERVER_OPTIMIZATION");

        // A null or empty device ID ends onCreate here, after the dialog is shown.
        if (deviceID == null || deviceID.length() == 0)
        {
            // Shows user that Unique Id is not imported
            UserAlertDialogFragment alertFragment = UserAlertDialogFragment.newReturningInstance(getString(R.string.usermessage_no_uid), this, true);
            alertFragment.show(getSupportFragmentManager(), "dialog");
            return;
        }

        try
        {
            // The manufacturer and model were encoded once already and are encoded again inside
            // the whole string. For example, a space becomes "+" and then "%2B", and each ";"
            // becomes "%3B".
            deviceID = URLEncoder.encode(deviceID + ";" + loggedInUserID + ";" + manufacturer + ";" + model + ";" + os + ";" + appVersion +";" + boolVal, "UTF-8");
        }
        catch (Exception ex)
        {
            Log.e("HelpViewActivity", ex.toString());
        }

        // The encoded string is appended directly, with no separator added.
        String helpURL = baseHelpURL + deviceID;
        helpView.loadUrl(helpURL);
    }
}
