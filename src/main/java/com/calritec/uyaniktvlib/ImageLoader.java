/*
 * Loads remote images into image views through one shared Picasso instance, whose OkHttp client
 * keeps a 5 MB disk cache in the app's cache directory. The first getInstance call measures the
 * screen through its Activity and sorts the smallest width in dp into one of three buckets. It
 * then combines that bucket with the screen density to fix one square pixel size used for every
 * image. displayImage first tries the cache alone and, on failure, requests the image again with
 * network access allowed.
 */
package com.calritec.uyaniktvlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class ImageLoader
{
    private Context mContext;
    private int mImageSize;
    private DeviceType mDeviceType;

    /**
     * Set by the first getInstance call, so image size and device type are fixed for the life of
     * the process.
     */
    private static ImageLoader _instance;

    private Picasso picassoWithCache;

    /**
     * The first context decides the image size and later ones are ignored. It must be an
     * Activity, because the constructor casts it.
     */
    public static ImageLoader getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new ImageLoader(context);
        }
        return _instance;
    }

    /**
     * The buckets are: below 600 dp, 600 to 719 dp, and 720 dp and up.
     */
    public enum DeviceType { SWDEFAULT, SW600DP, SW720DP }

    private ImageLoader(Context context)
    {
        mContext = context;

        // Use Picasso with Cache
        File userCacheDirectory = new File(mContext.getCacheDir(), "picasso-cache");
        // 5 × 1024 × 1024 = 5,242,880 bytes of disk cache.
        Cache picassoCache = new Cache(userCacheDirectory, (5 * 1024 * 1024)); // 5 MB
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cache(picassoCache);
        Picasso.Builder picassoBuilder = new Picasso.Builder(mContext);
        picassoBuilder.downloader(new OkHttp3Downloader(builder.build()));
        picassoWithCache = picassoBuilder.build();

        // The smallest screen width in dp approximates the bucket used by Android resources
        DisplayMetrics dm = new DisplayMetrics();

        float dpWidth;
        float dpHeight;
        float scaleFactor;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // The usable size is the window bounds minus the system bar insets, converted to dp by
            // dividing by densityDpi/160. For example, 1080 px at 420 dpi gives 1080/2.625 ≈ 411
            // dp.
            WindowMetrics metrics = ((Activity)mContext).getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            int width = metrics.getBounds().width() - insets.left - insets.right;
            int height = metrics.getBounds().height() - insets.top - insets.bottom;

            scaleFactor = ((Activity) mContext).getResources().getConfiguration().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            dpWidth = width / scaleFactor;
            dpHeight = height / scaleFactor;
        }
        else
        {
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
            // On older releases, the display metrics' density already gives pixels per dp.
            dpWidth = dm.widthPixels / dm.density;
            dpHeight = dm.heightPixels / dm.density;
            scaleFactor = dm.density;
        }

        // Taking the smaller side makes the result the same in portrait and landscape.
        float screenSW = Math.min(dpWidth, dpHeight);

        mDeviceType = DeviceType.SWDEFAULT;

        if (screenSW >= 720)
            mDeviceType = DeviceType.SW720DP;
        else if (screenSW >= 600)
            mDeviceType = DeviceType.SW600DP;

        // determine image size to be used for multiple DPIs
        int scale = mContext.getResources().getDisplayMetrics().densityDpi;
        Double size;

        // DENSITY_XHIGH is 320 and DENSITY_XXHIGH is 480. For example, a 411 dp phone at 420 dpi
        // gets 128, a 600 dp tablet at 240 dpi gets 128, and any screen at 480 dpi or more gets
        // 256.
        if (scale < DisplayMetrics.DENSITY_XHIGH)
        {
            size = (mDeviceType == DeviceType.SWDEFAULT) ? 96d : 128d; // below xhdpi
        }
        else if (scale < DisplayMetrics.DENSITY_XXHIGH)
        {
            size = (mDeviceType == DeviceType.SWDEFAULT) ? 128d : 192d; // xhdpi
        }
        else
        {
            size = 256d; // xxhdpi and above
        }

        mImageSize = size.intValue();
        // The Activity is needed only for measuring; the singleton keeps the application.
        mContext = context.getApplicationContext();
    }

    // Loads the image from the cache, falling back to the network, into the given image view
    public void displayImage(String baseURL, String imageName, ImageView imageView)
    {
        String imageUrl = baseURL + imageName;

        // OFFLINE limits this first attempt to cached data. If nothing is cached, onError retries
        // with the network allowed.
        RequestCreator creator = picassoWithCache.load(imageUrl)
                .networkPolicy(NetworkPolicy.OFFLINE);
        // Images are scaled to a square of mImageSize pixels, for example 128 × 128.
        creator.resize(mImageSize,mImageSize)
                .placeholder(R.drawable.ic_stub)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("displayImage:error", e.getMessage());

                        // The retry has no offline limit, and it shows the stub image if this
                        // attempt fails too.
                        picassoWithCache.load(imageUrl)
                                .resize(mImageSize,mImageSize)
                                .placeholder(R.drawable.ic_stub)
                                .error(R.drawable.ic_stub)
                                .into(imageView);
                    }
                });
    }
}
