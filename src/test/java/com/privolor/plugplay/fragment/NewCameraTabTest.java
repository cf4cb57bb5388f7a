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
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DvCamera;

import static com.privolor.plugplay.DvLiveViewTest.jpegFrames;
import static com.privolor.plugplay.DvLiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the camera's Wi-Fi the new camera tab connects to it, also when it comes up later, and opens its live view. */
@RunWith(RobolectricTestRunner.class)
public class NewCameraTabTest {
    private DvCamera mCamera;
    private ActivityController<FragmentsActivity> mController;

    @Before
    public void setUp() throws Exception {
        mCamera = new DvCamera(IConstant.CTP_PORT, jpegFrames()); // started after the tab
        // mData is static and outlives each test, so it is emptied both before and after.
        CamFragment.mData.clear();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        ClientManager.release();
        mCamera.stop();
        CamFragment.mData.clear(); // static: the other tests start with an empty tab
    }

    /** The next connect command the tab starts CommunicationService with. */
    private static Intent nextConnectCommand(Application app) throws Exception {
        // Polls for up to 5 s and skips commands whose service_command is not 1. Each empty poll
        // sleeps 20 ms of real time and advances the main looper by 100 ms, so connect commands
        // posted with a delay get to run.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            Intent command = shadowOf(app).getNextStartedService();
            if (command == null) {
                // Fails once 5 s have passed without a connect command.
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } else if (command.getIntExtra("service_command", 0) == 1) {
                assertEquals("127.0.0.1", command.getStringExtra("connect_ip"));
                return command;
            }
        }
    }

    @Test
    public void connectsToTheGatewayListsTheSsidOnlineAndOpensTheLiveView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mController = Robolectric.buildActivity(FragmentsActivity.class).setup();
        List<Integer> states = new CopyOnWriteArrayList<>();
        // The listener records every connect state the client reports, from any thread, into a
        // copy-on-write list.
        ClientManager.getClient().registerConnectStateListener(states::add);
        WifiStates.connect("MD81s_cam");
        ServiceController<CommunicationService> service =
                Robolectric.buildService(CommunicationService.class).create();
        service.withIntent(nextConnectCommand(app)).startCommand(0, 1);
        // Starting the camera only after state 3 arrives makes sure the first attempt has already
        // failed.
        waitFor(() -> states.contains(3)); // no camera yet
        mCamera.start();
        service.withIntent(nextConnectCommand(app)).startCommand(0, 2); // the tab's reconnect

        // This line reaching the camera shows the command session got through after the reconnect.
        waitFor(() -> mCamera.received().contains("APP_ACCESS type=101"));
        ListView list = (ListView) mController.get().findViewById(R.id.lanListView);
        assertEquals(1, list.getAdapter().getCount());
        CamModel cam = (CamModel) list.getAdapter().getItem(0);
        assertEquals("MD81s_cam", cam.getName());
        // The status text comes from the str_Online resource.
        assertEquals(app.getString(R.string.str_Online), cam.getStatus());

        list.performItemClick(null, 0, 0);
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(VCRActivity.class.getName(), live.getComponent().getClassName());
        // The live view receives the SSID as its deviceName extra.
        assertEquals("MD81s_cam", live.getStringExtra("deviceName"));

        ClientManager.release(); // the client closes (state 1): the list empties and shows it
        // The close is reported on another thread, so the test polls until the list data is empty.
        waitFor(() -> CamFragment.mData.isEmpty());
        assertEquals(0, list.getCount());
    }
}
