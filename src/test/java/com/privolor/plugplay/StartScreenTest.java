/*
 * Checks how LoadingActivity routes on the static flag MainApplication.noFirst. Without the flag,
 * the guide starts at once. With it, nothing starts until one second of looper time has passed;
 * then MainActivity starts and the splash finishes. The guide test pages GuideHelpActivity to the
 * last of its three pages, where the dot turns white and the button appears, and checks that the
 * button finishes the guide and that UserInfo.getisFirst reads true afterwards.
 */
package com.privolor.plugplay;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jieli.stream.dv.running2.ui.MainApplication;
import com.privolor.plugplay.utils.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, then the guide or home, and the three-page guide. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void splashOpensGuideOnFirstRunElseHomeAfterOneSecond() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideHelpActivity.class.getName(), next.getComponent().getClassName());

        MainApplication.noFirst = true; // what the guide's button leaves behind
        ActivityController<LoadingActivity> second = Robolectric.buildActivity(LoadingActivity.class).setup();
        // Nothing is started yet, so the home screen is opened after a delay rather than at once.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        second.pause();
        // The splash must be finishing by the time it has been paused.
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void guideShowsThreePagesAndItsLastButtonSavesNoFirst() {
        ActivityController<GuideHelpActivity> c = Robolectric.buildActivity(GuideHelpActivity.class).setup();
        GuideHelpActivity guide = c.get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guidehelp_pager);
        LinearLayout dots = (LinearLayout) guide.findViewById(R.id.helpguide_layout);
        Button button = (Button) guide.findViewById(R.id.guideButton);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals(View.INVISIBLE, button.getVisibility());

        pager.setCurrentItem(2);
        // Still three dots after the page change, so the existing dots are updated rather than new
        // ones added.
        assertEquals(3, dots.getChildCount());
        ImageView dot = (ImageView) dots.getChildAt(2);
        // Only the dot for the current page, index 2, is checked; it must use the white dot
        // drawable.
        assertEquals(R.drawable.guide_dot_white, shadowOf(dot.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(guide.isFinishing());
        c.pause();
        assertTrue(UserInfo.getisFirst(guide));
    }
}
