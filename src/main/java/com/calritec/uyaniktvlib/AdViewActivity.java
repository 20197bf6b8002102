/*
 * Opens a web view that loads the address passed in the launching intent's extras under the
 * AD_VIEW_URL key. Padding is removed and the initial zoom is set so that a page 1080 pixels wide
 * fills the screen width.
 */
package com.calritec.uyaniktvlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

// Shows an advertisement page in a web view
public class AdViewActivity extends Activity 
{
    private WebView adView;
    private Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_adview);

        extras = getIntent().getExtras();
        String adURL = extras.getString("com.calritec.uyaniktvlib.AD_VIEW_URL");

        adView = findViewById(R.id.adView);
        adView.setPadding(0, 0, 0, 0);
        adView.setInitialScale(getScale());
        adView.loadUrl(adURL);
    }

    // Scale in percent that fits a 1080 pixel wide page to the screen width
    private int getScale()
    {
        int width;
        Display display;

        // On API 30 and later the activity's own display is used. Earlier releases fall back to
        // the window manager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            display = this.getDisplay();
        }
        else
        {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        }

        Point size = new Point();
        display.getSize(size);
        width = size.x;

        // For example, a 720 pixel screen gives 720/1080 × 100 = 66.7, which intValue truncates to
        // 66. A 1440 pixel screen gives 133.
        Double val = (double)width/1080;
        val = val * 100d;

        return val.intValue();
    }
}
