package com.calritec.uyaniktvbox;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.calritec.support.AppTestSupport;
import com.calritec.uyaniktvlib.ChannelListManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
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
        ActivityController<ChannelList> controller = AppTestSupport.openGrid();
        ChannelList activity = controller.get();
        GridView grid = activity.findViewById(R.id.gridview);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(ChannelListManager.getInstance(activity).getVisibleChannel(i).getChName());
        assertEquals(List.of("haber24", "sporkanal", "sinemaplus", "belgesel", "muziktv", "cocuk"), names);
        controller.pause().stop().destroy();
    }

    @Test
    public void savedChannelsOfTheAnnouncedVersionAreNotDownloadedAgain() throws Exception {
        assertEquals(List.of("eski"), gridAfterSavingChannelsOfVersion("1.0.3"));
    }

    @Test
    public void savedChannelsOfAnotherVersionAreReplacedByTheDownload() throws Exception {
        assertEquals(6, gridAfterSavingChannelsOfVersion("1.0.2").size());
    }

    private List<String> gridAfterSavingChannelsOfVersion(String version) throws Exception {
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "channels.xml").toPath(),
                "<Channels><Version>" + version + "</Version><Channel><Name>Eski</Name><ChName>eski</ChName>"
                        + "<Image>eski.png</Image><Address>eski</Address><Type>0</Type><Subs>NO</Subs></Channel></Channels>");
        ActivityController<ChannelList> controller = AppTestSupport.openGrid();
        GridView grid = controller.get().findViewById(R.id.gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(ChannelListManager.getInstance(controller.get()).getVisibleChannel(i).getChName());
        controller.pause().stop().destroy();
        return names;
    }
}
