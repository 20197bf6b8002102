package com.calritec.uyaniktvbox;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import com.calritec.support.AppTestSupport;
import com.calritec.uyaniktvlib.ChannelListManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import tv.euroturk.uyaniktvbox.R;

@RunWith(RobolectricTestRunner.class)
public class ChannelGridTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.standInServer();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.giveDeviceAnId();
    }

    @Test
    public void gridListsTheServersChannelsInOrder() {
        ActivityController<ChannelList> controller = Robolectric.buildActivity(ChannelList.class).setup();
        ChannelList activity = controller.get();
        GridView grid = activity.findViewById(R.id.gridview);
        AppTestSupport.waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(ChannelListManager.getInstance(activity).getVisibleChannel(i).getChName());
        assertEquals(List.of("haber24", "sporkanal", "sinemaplus", "belgesel", "muziktv", "cocuk"), names);
        controller.pause().stop().destroy();
    }
}
