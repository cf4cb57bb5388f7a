/*
 * Starts a UfoCamera with uid UFO-LAN and alias Garden before building FragmentsActivity. The test
 * then waits until the activity's mData holds what the LAN search found and checks the first row.
 * The row shows the alias rather than the uid, and its settings icon and the row itself each start
 * their own activity.
 */
package com.privolor.plugplay.oldversion;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privolor.plugplay.DvLiveViewTest;
import com.privolor.plugplay.R;
import com.privolor.plugplay.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.UfoCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The old camera tab lists the camera the LAN search (UDP 8899) finds. */
@RunWith(RobolectricTestRunner.class)
public class OldCameraTabTest {
    private UfoCamera mCamera;
    private ActivityController<FragmentsActivity> mController;

    @Before
    public void setUp() throws Exception {
        mCamera = new UfoCamera(DvLiveViewTest.jpegFrames()).uid("UFO-LAN").alias("Garden");
        mCamera.start();
    }

    @After
    public void tearDown() {
        if (mController != null) mController.pause().stop().destroy();
        mCamera.stop();
    }

    @Test
    public void listsSearchedCameraWhoseSettingsIconOpensSettings() throws Exception {
        mController = Robolectric.buildActivity(FragmentsActivity.class).setup();
        FragmentsActivity tabs = mController.get();
        // The search answers on another thread, so the test polls instead of asserting right after
        // setup.
        DvLiveViewTest.waitFor(() -> !tabs.mData.isEmpty());
        ListView list = tabs.mCamFragment.mListView;
        // getView with a null convertView builds a fresh row from the adapter's current data.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Garden", ((TextView) row.findViewById(R.id.camname)).getText().toString());
        assertEquals("Online", ((TextView) row.findViewById(R.id.camstatus)).getText().toString());

        // The settings icon has its own click handler, which starts SettingActivity rather than
        // the live view.
        row.findViewById(R.id.lanImageSetting).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        list.performItemClick(row, 0, 0);
        Intent live = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VCRActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Garden", live.getStringExtra("model"));
        // The default passed is true, so the assert only passes if the intent carries UDP
        // explicitly set to false.
        assertFalse(live.getBooleanExtra("UDP", true));
    }
}
