package com.privolor.plugplay.fragment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.jieli.stream.dv.running2.ui.service.CommunicationService;
import com.jieli.stream.dv.running2.util.ClientManager;
import com.jieli.stream.dv.running2.util.IConstant;
import com.privolor.plugplay.FragmentsActivity;
import com.privolor.plugplay.R;
import com.privolor.plugplay.VCRActivity;
import com.privolor.plugplay.WifiStates;
import com.privolor.plugplay.bean.CamModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.DvCamera;

import static com.privolor.plugplay.DvLiveViewTest.jpegFrames;
import static com.privolor.plugplay.DvLiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J5: on the camera's Wi-Fi the new camera tab connects to it and opens its live view. */
@RunWith(RobolectricTestRunner.class)
public class NewCameraTabTest {
    private DvCamera mCamera;
    private ActivityController<FragmentsActivity> mController;

    @Before
    public void setUp() throws Exception {
        mCamera = new DvCamera(IConstant.CTP_PORT, jpegFrames());
        mCamera.start();
        CamFragment.mData.clear();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        ClientManager.release();
        mCamera.stop();
        CamFragment.mData.clear(); // static: the other tests start with an empty tab
    }

    @Test
    public void connectsToTheGatewayListsTheSsidOnlineAndOpensTheLiveView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mController = Robolectric.buildActivity(FragmentsActivity.class).setup();
        WifiStates.connect("MD81s_cam");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent command = shadowOf(app).getNextStartedService();
        while (command != null && command.getIntExtra("service_command", 0) != 1) {
            command = shadowOf(app).getNextStartedService();
        }
        assertNotNull(command);
        assertEquals("127.0.0.1", command.getStringExtra("connect_ip"));
        Robolectric.buildService(CommunicationService.class, command).create().startCommand(0, 1);

        waitFor(() -> mCamera.received().contains("APP_ACCESS type=101"));
        ListView list = (ListView) mController.get().findViewById(R.id.lanListView);
        assertEquals(1, list.getAdapter().getCount());
        CamModel cam = (CamModel) list.getAdapter().getItem(0);
        assertEquals("MD81s_cam", cam.getName());
        assertEquals(app.getString(R.string.str_Online), cam.getStatus());

        list.performItemClick(null, 0, 0);
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(VCRActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("MD81s_cam", live.getStringExtra("deviceName"));
    }
}
