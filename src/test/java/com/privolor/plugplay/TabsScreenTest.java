/*
 * Runs the new and the old FragmentsActivity through the same checks: four pages in a fixed order,
 * a 1.5 s splash with vibration on page 0, tab highlighting by text colour, the swipe lock set
 * through MainApplication.setNoScroll, and an Internet tab that finishes the screen. open builds
 * each screen with the fragmentNUM extra naming the first page and destroys any screen opened
 * before. tearDown closes the last screen and clears the lock, which is static and so outlives
 * every activity. Further tests check that a tab pops an open General page and unlocks swiping,
 * that a restart returns to the tab last tapped, that the old screen lists a camera found while
 * another tab shows, and that the Events page is attached and resumed.
 */
package com.privolor.plugplay;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import alranix.ufo.sdk.manager.LANCamManager;

import com.jieli.stream.dv.running2.ui.MainApplication;
import com.privolor.plugplay.fragment.EventFragment;
import com.privolor.plugplay.fragment.FileFragment;
import com.privolor.plugplay.fragment.MoreFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Both FragmentsActivity classes, their four pages and their tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabsScreenTest {

    /**
     * The new class comes first, so each loop runs the new screen before the old one.
     */
    private static final List<Class<? extends FragmentActivity>> TABS = Arrays.asList(
            FragmentsActivity.class, com.privolor.plugplay.oldversion.FragmentsActivity.class);

    /**
     * Holds the one screen that is open at a time. tearDown calls it without a null check, so
     * every test must call open at least once.
     */
    private ActivityController<? extends FragmentActivity> mController;

    @After
    public void tearDown() {
        // stops the old tabs' LAN search timer; also leaves the static swipe lock off
        mController.pause().stop().destroy();
        MainApplication.setNoScroll(false);
    }

    private FragmentActivity open(Class<? extends FragmentActivity> cls, int page) {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("fragmentNUM", page);
        mController = Robolectric.buildActivity(cls, intent).setup();
        // Runs the fragment transactions posted during setup, so the pages exist before the test
        // looks at them.
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get();
    }

    private static int color(FragmentActivity a, int textId) {
        // A tab's highlight is read from its label's current text colour.
        return ((TextView) a.findViewById(textId)).getCurrentTextColor();
    }

    @Test
    public void fourPagesSplashTabsSwipeLockAndInternetTab() {
        for (Class<? extends FragmentActivity> cls : TABS) {
            FragmentActivity a = open(cls, 0);
            ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
            FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
            assertEquals(4, adapter.getCount());
            assertEquals(cls == FragmentsActivity.class ? com.privolor.plugplay.fragment.CamFragment.class
                    : com.privolor.plugplay.oldversion.CamFragment.class, adapter.getItem(0).getClass());
            assertTrue(adapter.getItem(1) instanceof FileFragment);
            assertTrue(adapter.getItem(2) instanceof EventFragment);
            assertTrue(adapter.getItem(3) instanceof MoreFragment);

            // page 0: the splash and the vibration, both over after 1.5 s
            Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
            assertEquals(View.VISIBLE, a.findViewById(R.id.animationlayout).getVisibility());
            assertTrue(shadowOf(vibrator).isVibrating());
            // Advances the looper clock by 1.5 s, which runs the delayed work that hides the
            // splash and ends the vibration.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(View.INVISIBLE, a.findViewById(R.id.animationlayout).getVisibility());
            assertFalse(shadowOf(vibrator).isVibrating());

            int selected = a.getResources().getColor(R.color.list_bg_selected);
            int normal = a.getResources().getColor(R.color.list_bg);
            assertEquals(selected, color(a, R.id.lan_text));
            a.findViewById(R.id.btn_Event).performClick();
            assertEquals(2, pager.getCurrentItem());
            assertEquals(selected, color(a, R.id.event_text));
            assertEquals(normal, color(a, R.id.lan_text));

            // A press at (10, 10) and a move to x = 200 within the same gesture, which is a
            // horizontal drag of 190 px.
            MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, 10, 10, 0);
            MotionEvent drag = MotionEvent.obtain(down.getDownTime(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, 200, 10, 0);
            // With the lock on, the pager rejects the press and does not take over the drag, and
            // its scroll position stays the same. Once the lock is off, it accepts the same press.
            MainApplication.setNoScroll(true);
            assertFalse(pager.onTouchEvent(down));
            int scrollX = pager.getScrollX();
            pager.onInterceptTouchEvent(down); // a drag across the page's own views moves nothing either
            assertFalse(pager.onInterceptTouchEvent(drag));
            assertEquals(scrollX, pager.getScrollX());
            MainApplication.setNoScroll(false);
            assertTrue(pager.onTouchEvent(down));

            a.findViewById(R.id.btn_Internet).performClick();
            // The Internet tab finishes the screen instead of switching to a page.
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void tabPopsAnOpenGeneralPageAndRestartReturnsToTheTappedTab() {
        for (Class<? extends FragmentActivity> cls : TABS) {
            FragmentActivity a = open(cls, 3);
            ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
            assertEquals(3, pager.getCurrentItem());
            a.findViewById(R.id.more_general).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Opening General from the More page pushes one back-stack entry and turns the swipe
            // lock on.
            assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
            assertTrue(MainApplication.noScroll);

            a.findViewById(R.id.btn_File).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A tab tap pops that entry, turns the lock off and shows the tapped page, so the File
            // tab gives page 1.
            assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
            assertFalse(MainApplication.noScroll);
            assertEquals(1, pager.getCurrentItem());

            int selected = a.getResources().getColor(R.color.list_bg_selected);
            pager.setCurrentItem(2); // a swipe moves the highlight only
            assertEquals(selected, color(a, R.id.event_text));
            // After a full stop and restart, the screen shows page 1, the tab last tapped, and not
            // page 2, where the swipe left it. The highlight moves back to match.
            mController.pause().stop().restart().resume();
            assertEquals(1, pager.getCurrentItem());
            assertEquals(selected, color(a, R.id.file_text));
            assertTrue(color(a, R.id.event_text) != selected);
        }
    }

    @Test
    public void oldTabsListACameraFoundWhileAnotherTabIsShown() {
        com.privolor.plugplay.oldversion.FragmentsActivity a = (com.privolor.plugplay.oldversion.FragmentsActivity)
                open(com.privolor.plugplay.oldversion.FragmentsActivity.class, 1);
        LANCamManager.LANCAM cam = new LANCamManager.LANCAM();
        cam.alias = "Garden";
        cam.uid = "UFO-TABS";
        // The camera is delivered while page 1 shows. The list seen after switching to the Lan tab
        // must still contain it.
        a.onSearchedOne(cam);
        a.findViewById(R.id.btn_Lan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) a.findViewById(R.id.lanListView)).getCount());
    }

    @Test
    public void eventsTabShowsItsPage() {
        FragmentActivity a = open(FragmentsActivity.class, 2);
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        assertEquals(2, pager.getCurrentItem());
        // getItem(2) must return the same instance the pager shows, because the fragment is
        // checked for being resumed and for having the pager as its view's parent.
        EventFragment events = (EventFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2);
        assertTrue(events.isResumed());
        ViewGroup page = (ViewGroup) events.getView();
        assertEquals(pager, page.getParent());
        assertTrue(page.getChildCount() > 0);
    }
}
