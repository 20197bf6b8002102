package com.calritec.uyaniktvbox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calritec.support.AppTestSupport;
import com.calritec.uyaniktvlib.ChannelListManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import tv.euroturk.uyaniktvbox.R;

/**
 * The start command (see README): the host's part only. It starts the stand-in server, opens the
 * launcher activity on a TV-sized device with an ANDROID_ID, waits for the grid, prints what the
 * screen shows and writes target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.standInServer();

    @Test
    public void start() throws Exception {
        AppTestSupport.giveDeviceAnId();
        ChannelList activity = AppTestSupport.openGrid().get();
        GridView grid = activity.findViewById(R.id.gridview);
        long logos = System.currentTimeMillis() + 3000;
        AppTestSupport.waitUntil(() -> System.currentTimeMillis() > logos);

        System.out.println("App: " + ((TextView) activity.findViewById(R.id.textAppName)).getText());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println("Channel " + (i + 1) + ": "
                    + ChannelListManager.getInstance(activity).getVisibleChannel(i).getName());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
