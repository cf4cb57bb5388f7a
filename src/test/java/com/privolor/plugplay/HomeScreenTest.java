/*
 * Saves one camera, opens MainActivity with its permissions granted, and changes the Wi-Fi SSID
 * through WifiStates. It checks that the list row's status, the tab buttons and a tap on the
 * camera all follow the current SSID. With no Wi-Fi, a tab only shows a toast and the offline
 * camera opens nothing. When the SSID matches the saved camera's name, the row shows Online, a tab
 * opens the new FragmentsActivity and a tap opens VCRActivity for that camera. "OLD_MD81S" sends
 * tabs to the old FragmentsActivity, and an unrelated SSID starts nothing.
 */
package com.privolor.plugplay;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.privolor.plugplay.bean.CamModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's camera list, its tabs by SSID and the tap that opens the live view. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void savedCameraGoesOnlineOnItsWifiAndTabsFollowTheSsid() {
        Application app = RuntimeEnvironment.getApplication();
        CamModel saved = new CamModel();
        saved.setName("MD81s_CAM");
        saved.setUID("UID1");
        CamModel.saveCamModel(app, saved); // as the Wi-Fi settings screen saves it
        // Granted before setup, so the screen is built with these permissions already present.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.lanListView);
        assertEquals(1, list.getAdapter().getCount());
        // The saved camera shows Offline at first, since no SSID is connected yet.
        assertEquals(app.getString(R.string.str_Offline), statusText(list));

        // No Wi-Fi yet: a tab only toasts, a tap on the offline camera opens nothing
        home.findViewById(R.id.btn_File).performClick();
        assertEquals("Please connect WIFI !!!", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        WifiStates.connect("MD81s_CAM");
        assertEquals(app.getString(R.string.str_Online), statusText(list));
        home.findViewById(R.id.btn_File).performClick();
        Intent tabs = shadowOf(app).getNextStartedActivity();
        assertEquals(FragmentsActivity.class.getName(), tabs.getComponent().getClassName());
        // fragmentNUM names the page to show: 1 for the File tab here, 3 for the More tab further
        // on.
        assertEquals(1, tabs.getIntExtra("fragmentNUM", -1));
        list.performItemClick(null, 0, 0);
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(VCRActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("MD81s_CAM", live.getStringExtra("deviceName"));

        WifiStates.connect("OLD_MD81S");
        assertEquals(app.getString(R.string.str_Offline), statusText(list));
        home.findViewById(R.id.btn_more).performClick();
        tabs = shadowOf(app).getNextStartedActivity();
        assertEquals(com.privolor.plugplay.oldversion.FragmentsActivity.class.getName(),
                tabs.getComponent().getClassName());
        assertEquals(3, tabs.getIntExtra("fragmentNUM", -1));

        WifiStates.connect("HomeNet");
        home.findViewById(R.id.btn_Lan).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Two toasts in all: the "Please connect WIFI" one and the one from this Lan tap.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private static String statusText(ListView list) {
        // Builds row 0 fresh from the adapter, so the status reflects the Wi-Fi state at the time
        // of the call without waiting for a layout pass.
        TextView status = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.camstatus);
        return status.getText().toString();
    }
}
