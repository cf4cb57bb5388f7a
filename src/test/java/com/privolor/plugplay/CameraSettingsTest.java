/*
 * Drives the camera settings menu and its screens under Robolectric by clicking views, then
 * reading the intents, dialogs, toasts and result codes the clicks leave behind. openMenu builds
 * SettingActivity with a CamModel in the "model" extra. open clicks a view, takes the intent that
 * click started and builds that activity from it, so each screen runs with the exact intent the
 * menu sent. answer checks the latest dialog's title, presses one of its buttons and runs the main
 * looper so the button's work finishes. Together they show that only a confirmed Wi-Fi change
 * saves the camera and, handed back as RESULT_OK, closes the menu, while the other screens'
 * confirm buttons leave the menu open.
 */
package com.privolor.plugplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privolor.plugplay.bean.CamModel;
import com.privolor.plugplay.settingactivity.AlertEmailActivity;
import com.privolor.plugplay.settingactivity.AlertSettingActivity;
import com.privolor.plugplay.settingactivity.CloundActivity;
import com.privolor.plugplay.settingactivity.NASActivity;
import com.privolor.plugplay.settingactivity.SD_SettingActivity;
import com.privolor.plugplay.settingactivity.SystemActivity;
import com.privolor.plugplay.settingactivity.VideoActivity;
import com.privolor.plugplay.settingactivity.WifiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The camera settings menu and its screens. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    /**
     * The application context the helpers use to read strings, get system services and build
     * intents.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();

    private SettingActivity openMenu() {
        // The name "Garage" and UID "HBWY-000001" are checked again later: the title must read
        // "Settings of Garage", and the same values must come back from CamModel.getCamModel once
        // the Wi-Fi change is confirmed.
        CamModel cam = new CamModel();
        cam.setName("Garage");
        cam.setUID("HBWY-000001");
        Intent intent = new Intent(mApp, SettingActivity.class).putExtra("model", cam);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the id is not in the current layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks a view and launches the screen that the click started. */
    private static Activity open(Activity from, int id) {
        // The click must start an activity. If it starts none, next is null and
        // next.getComponent() throws, which fails the test. getNextStartedActivity also removes
        // the intent from the queue, so opening the same item twice reads two separate intents.
        // Robolectric does not launch started activities itself, so the class is loaded by name
        // and built with setup(), which runs create, start and resume.
        from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> c = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the latest dialog, which must carry that title. */
    private void answer(int titleId, int button) {
        // Only the newest dialog is looked at. The title check catches a click that opened a
        // different dialog than the one the caller expects.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(titleId), shadowOf(d).getTitle().toString());
        d.getButton(button).performClick();
        // Runs the work that the button's listener posted, so toasts and saved state are in place
        // before the caller checks them.
        shadowMainLooper().idle();
    }

    @Test
    public void wifiPickAndConfirmSavesTheCameraAndClosesTheMenu() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Two networks are scanned, in this order. The list must show both, select the first
        // ("HomeNet") at the start, and show "MD81S_0042" after a click on position 1.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(scan("HomeNet"), scan("MD81S_0042"))));
        SettingActivity menu = openMenu();
        assertEquals("Settings of Garage", text(menu, R.id.setting_textName));

        // Return leaves no result: the menu stays.
        Activity back = open(menu, R.id.settingWifi);
        back.findViewById(R.id.btn_Wifi_return).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

        WifiActivity w = (WifiActivity) open(menu, R.id.settingWifi);
        ListView list = (ListView) w.findViewById(R.id.wifi_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("HomeNet", text(w, R.id.setting_wifi_SSID_text));
        shadowOf(list).performItemClick(1);
        assertEquals("MD81S_0042", text(w, R.id.setting_wifi_SSID_text));
        // the switch hides the network part and shows it again
        View params = w.findViewById(R.id.setting_wifi_param_layout);
        // The switch toggles the network part between INVISIBLE (not GONE) and VISIBLE, one click
        // at a time.
        w.findViewById(R.id.setting_wifi_swich_img).performClick();
        assertEquals(View.INVISIBLE, params.getVisibility());
        w.findViewById(R.id.setting_wifi_swich_img).performClick();
        assertEquals(View.VISIBLE, params.getVisibility());

        w.findViewById(R.id.btn_setWifiIp).performClick();
        // The set button alone saves nothing. The camera is saved only when the positive button of
        // the dialog that follows is pressed.
        assertNull(CamModel.getCamModel(mApp));
        assertEquals(mApp.getString(R.string.str_wifi_restarting),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The same latest dialog carries both the restarting message and the config-success title.
        // Its positive button saves the CamModel the menu passed in and finishes the screen with
        // RESULT_OK.
        answer(R.string.str_config_success, DialogInterface.BUTTON_POSITIVE);
        CamModel saved = CamModel.getCamModel(mApp);
        assertEquals("Garage", saved.getName());
        assertEquals("HBWY-000001", saved.getUID());
        assertTrue(w.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());

        assertFalse(menu.isFinishing());
        // receiveResult hands the Wi-Fi screen's result to the menu, matched by the intent the
        // menu started. With RESULT_OK the menu finishes itself.
        shadowOf(menu).receiveResult(w.getIntent(), Activity.RESULT_OK, null);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void menuItemsOpenScreensWhoseConfirmClosesOnlyThemselves() {
        SettingActivity menu = openMenu();
        // Each row pairs a menu item with the confirm button of the screen it opens, in the same
        // order as the screens array below.
        int[][] items = {
                {R.id.settingVideo, R.id.btn_setVideo}, {R.id.settingClound, R.id.btn_ftp},
                {R.id.settingNas, R.id.btn_nasSure}, {R.id.settingSD_card, R.id.btn_setSdcard},
                {R.id.settingAlarmEmail, R.id.btn_mailAlarm}, {R.id.settingAlarm, R.id.btn_Sure}};
        Class<?>[] screens = {VideoActivity.class, CloundActivity.class, NASActivity.class,
                SD_SettingActivity.class, AlertEmailActivity.class, AlertSettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The toast record is cleared on each pass, so the success toast checked below belongs
            // to this screen's confirm.
            ShadowToast.reset();
            Activity screen = open(menu, items[i][0]);
            assertEquals(screens[i], screen.getClass());
            screen.findViewById(items[i][1]).performClick();
            assertEquals(mApp.getString(R.string.str_config_success), ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());
            // Whatever code the screen set is passed back. The menu staying open shows that these
            // results, unlike the Wi-Fi one, do not close it.
            shadowOf(menu).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
            assertFalse(menu.isFinishing());
        }
        assertEquals(SystemActivity.class, open(menu, R.id.settingSystem).getClass());

        // SD query and sensors only show a toast
        menu.findViewById(R.id.settingSD_Search).performClick();
        // A null intent here proves the item started no screen and only showed the toast.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.str_nodata), ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.settingSensor).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.DoorContactConfig_doorContactStateNoDevice),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatRebootAndResetAskFirst() {
        SD_SettingActivity sd = Robolectric.buildActivity(SD_SettingActivity.class).setup().get();
        // The first, negative answer must dismiss with no toast at all. Only the positive answer
        // goes on, and it ends in the format-failure toast while the screen stays open.
        sd.findViewById(R.id.formatSdBtn).performClick();
        answer(R.string.str_format_sure, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, ShadowToast.shownToastCount());
        sd.findViewById(R.id.formatSdBtn).performClick();
        answer(R.string.str_format_sure, DialogInterface.BUTTON_POSITIVE);
        assertEquals(mApp.getString(R.string.str_format_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(sd.isFinishing());

        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Set before SystemActivity is built, because its MAC text is checked right after setup.
        shadowOf(wifi.getConnectionInfo()).setMacAddress("12:34:56:78:9a:bc");
        SystemActivity sys = Robolectric.buildActivity(SystemActivity.class).setup().get();
        assertEquals("12:34:56:78:9a:bc", text(sys, R.id.mac_text));
        sys.findViewById(R.id.reboot_btn).performClick();
        // Reboot and factory reset each ask with their own title before their toast appears.
        answer(R.string.str_sure_reboot, DialogInterface.BUTTON_POSITIVE);
        assertEquals(mApp.getString(R.string.str_lan_restarting), ShadowToast.getTextOfLatestToast());
        sys.findViewById(R.id.refactory_btn).performClick();
        answer(R.string.str_sure_refactory, DialogInterface.BUTTON_POSITIVE);
        assertEquals(mApp.getString(R.string.str_setting), ShadowToast.getTextOfLatestToast());
        sys.findViewById(R.id.btn_return).performClick();
        assertTrue(sys.isFinishing());
    }

    private static ScanResult scan(String ssid) {
        // Every scanned network gets the same BSSID, security, level -50 and frequency 2412, so
        // only the SSID tells the list entries apart.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2]", -50, 2412);
    }
}
