/*
 * Opens FragmentsActivity on tab 3 with registered StatFs figures for external storage. It then
 * clicks each row of the More tab in turn and checks what each one leaves behind: formatted sizes,
 * a share chooser, a toast, a started help activity, an About fragment popped off the back stack,
 * and a General fragment whose voice switch is saved on pause. tearDown resets MainApplication's
 * static noScroll flag so later tests do not inherit it.
 */
package com.privolor.plugplay.fragment;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.format.Formatter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.stream.dv.running2.ui.MainApplication;
import com.privolor.plugplay.FragmentsActivity;
import com.privolor.plugplay.GuideHelpActivity;
import com.privolor.plugplay.R;
import com.privolor.plugplay.utils.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More tab's storage, share, update, About, General and Help rows. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    @After
    public void tearDown() {
        MainApplication.setNoScroll(false);
    }

    @Test
    public void storageShareUpdateAboutGeneralAndHelp() {
        Application app = RuntimeEnvironment.getApplication();
        String root = Environment.getExternalStorageDirectory().getPath();
        // 1000 total, 400 free and 250 available blocks; the usable size on screen must come from
        // the available count, not the free one.
        ShadowStatFs.registerStats(root, 1000, 400, 250);
        // The block size is read back from StatFs, so the expected byte counts do not depend on
        // the shadow's default size.
        long block = new StatFs(root).getBlockSize();
        Intent tab = new Intent(app, FragmentsActivity.class).putExtra("fragmentNUM", 3);
        ActivityController<FragmentsActivity> c = Robolectric.buildActivity(FragmentsActivity.class, tab).setup();
        FragmentsActivity a = c.get();
        assertEquals(Formatter.formatFileSize(a, block * 1000), text(a, R.id.more_SD_totalVolume));
        assertEquals(Formatter.formatFileSize(a, block * 250), text(a, R.id.more_SD_useableVolume));

        a.findViewById(R.id.more_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The app shares plain text only, with no attached stream.
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        a.findViewById(R.id.more_updateVersion).performClick();
        // In this environment the update check ends in the no-update-needed toast.
        assertEquals(a.getString(R.string.str_update_noneed), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.more_help).performClick();
        assertEquals(GuideHelpActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.more_about).performClick();
        // The About fragment's transaction is posted, so the looper is idled before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.app_name), text(a, R.id.about_app_name));
        // Pops About off the back stack so the More tab's more_general row can be found again.
        a.getSupportFragmentManager().popBackStackImmediate();

        a.findViewById(R.id.more_general).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView voice = (ImageView) a.findViewById(R.id.general_voice_image);
        voice.performClick();
        assertTrue(MainApplication.isvoice);
        assertEquals(R.drawable.swich_on, shadowOf(voice.getDrawable()).getCreatedFromResId());
        // The General settings are written on pause; afterwards voice reads true and alerts stays
        // false.
        c.pause();
        assertTrue(UserInfo.getVoice(app));
        assertFalse(UserInfo.getAlerts(app));
        c.stop().destroy();
    }

    private static String text(FragmentsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
