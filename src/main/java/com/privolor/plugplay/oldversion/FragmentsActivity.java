/*
 * Hosts the main tabbed screen: a ViewPager with four pages (cameras, files, events, more) and a
 * bottom bar that mirrors the current page. fragmentNum, read from the "fragmentNUM" extra, holds
 * the chosen tab; onStart and the bar buttons turn it into the isLan/isFile/isEvent/isMore flags
 * through selectSwitchbtn, and then into highlights through selectMainBtn. While resumed, the
 * activity observes LANCamManager, and its search callbacks edit mData, the list it shares with
 * CamFragment, before asking that fragment to redraw.
 */
package com.privolor.plugplay.oldversion;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import alranix.ufo.sdk.manager.LANCamManager;

import com.privolor.plugplay.R;
import com.privolor.plugplay.adapter.FragmentsAdapter;
import com.privolor.plugplay.bean.CamModel;
import com.privolor.plugplay.fragment.EventFragment;
import com.privolor.plugplay.fragment.FileFragment;
import com.privolor.plugplay.fragment.MoreFragment;
import com.jieli.stream.dv.running2.ui.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class FragmentsActivity extends FragmentActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener, LANCamManager.CAMSearchedCallback {
    LANCamManager mUDPManager;
    /**
     * Shared by reference with mCamFragment through setData; the search callbacks change it in
     * place.
     */
    List<CamModel> mData = new ArrayList<CamModel>();
    /**
     * Tab index: 0 cameras, 1 files, 2 events, any other value more.
     */
    int fragmentNum;
    /**
     * Exactly one of these is true after selectSwitchbtn.
     */
    boolean isLan, isFile, isEvent, isMore;
    LinearLayout mInternet, mLAN, mFile, mEvent, mInfo;
    ViewPager pager;
    FragmentsAdapter adapter;
    List<Fragment> fragments = new ArrayList<Fragment>();
    Button mLANbtn, mFilebtn, mEventbtn, mMorebtn;
    TextView mLANtext, mFiletext, mEventtext, mMoretext;
    Vibrator vibrator;

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        setContentView(View.inflate(this, R.layout.fragmentactivity, null));
        mUDPManager = LANCamManager.shareInstance();
        initViews();
        // Read before linkAnimation, which checks it to decide whether to play the splash.
        fragmentNum = getIntent().getIntExtra("fragmentNUM", 0);
        linkAnimation();
        mCamFragment = new CamFragment();
        mCamFragment.setData(mData);
        // The order of insertion fixes the page indices the bar relies on: 0 cameras, 1 files, 2
        // events, 3 more.
        fragments.add(mCamFragment);
        fragments.add(new FileFragment());
        fragments.add(new EventFragment());
        fragments.add(new MoreFragment());
        adapter = new FragmentsAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(adapter);

    }

    private void linkAnimation() {
        // The hide is scheduled on every call, so the splash layout is set invisible after 1500 ms
        // whether or not it was shown.
        Handler mHandle = new Handler();
        mHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // vibrator is set only when fragmentNum is 0, hence the null check.
                if (vibrator != null)
                    vibrator.cancel();
                findViewById(R.id.animationlayout).setVisibility(View.INVISIBLE);
            }
        }, 1500);
        if (fragmentNum == 0) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {1000, 1500};// 延迟 振动
            // The pattern waits 1000 ms and then vibrates for 1500 ms, and -1 means no repeat.
            // Because the delayed task above cancels at about 1500 ms, the motor runs for roughly
            // 500 ms.
            vibrator.vibrate(pattern, -1);
            findViewById(R.id.animationlayout).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) findViewById(R.id.imageview);
            imageView.setImageResource(R.drawable.splash);
            // The cast requires R.drawable.splash to be an animation-list drawable; any other type
            // throws ClassCastException.
            AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
            anim.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("FragmentMainActivity", "onStart");
        // The highlight and the page both come from fragmentNum, so returning to the activity
        // restores the tab last chosen by a button or the intent.
        selectSwitchbtn(fragmentNum);
        selectMainBtn();
        pager.setCurrentItem(fragmentNum);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed; onPause removes it, so no search callbacks arrive while
        // the activity is paused.
        mUDPManager.addLANCamObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUDPManager.removeLANCamObserver();
    }

    private void selectSwitchbtn(int data) {
        // All four flags are cleared first so that only the new tab stays selected.
        isFile = isEvent = isMore = isLan = false;
        switch (data) {
            case 0:
                isLan = true;
                break;
            case 1:
                isFile = true;
                break;
            case 2:
                isEvent = true;
                break;
            // Catches 3 and any out-of-range value; 7, for example, also selects more.
            default:
                isMore = true;
                break;
        }
    }

    private void selectMainBtn() {
        // Every button is reset to its unselected look first, and then at most one is highlighted.
        mLANbtn.setBackgroundResource(R.drawable.start_bottom_search);
        mLANtext.setTextColor(getResources().getColor(R.color.list_bg));
        mFilebtn.setBackgroundResource(R.drawable.start_bottom_file);
        mFiletext.setTextColor(getResources().getColor(R.color.list_bg));
        mEventbtn.setBackgroundResource(R.drawable.start_bottom_event);
        mEventtext.setTextColor(getResources().getColor(R.color.list_bg));
        mMorebtn.setBackgroundResource(R.drawable.start_bottom_info);
        mMoretext.setTextColor(getResources().getColor(R.color.list_bg));
        if (isLan) {
            mLANbtn.setBackgroundResource(R.drawable.start_bottom_search_s);
            mLANtext.setTextColor(getResources().getColor(R.color.list_bg_selected));
        } else if (isFile) {
            mFilebtn.setBackgroundResource(R.drawable.start_bottom_file_s);
            mFiletext.setTextColor(getResources().getColor(R.color.list_bg_selected));
        } else if (isEvent) {
            mEventbtn.setBackgroundResource(R.drawable.start_bottom_event_s);
            mEventtext.setTextColor(getResources().getColor(R.color.list_bg_selected));
        } else if (isMore) {
            mMorebtn.setBackgroundResource(R.drawable.start_bottom_info_s);
            mMoretext.setTextColor(getResources().getColor(R.color.list_bg_selected));
        }
    }

    @Override
    public void onClick(View v) {
        // While MainApplication.noScroll is set, the top back-stack entry, such as a sub-screen
        // opened from MoreFragment, is popped before the tab changes.
        if (MainApplication.noScroll)
            getSupportFragmentManager().popBackStack();
        switch (v.getId()) {
            case R.id.btn_Event:
                pager.setCurrentItem(2);
                fragmentNum = 2;
                break;
            case R.id.btn_File:
                pager.setCurrentItem(1);
                fragmentNum = 1;
                break;
            case R.id.btn_Internet:
                // Closes this activity instead of changing the page; the lines after the switch
                // still run.
                finish();
                break;
            case R.id.btn_Lan:
                pager.setCurrentItem(0);
                fragmentNum = 0;
                break;
            // Reached by btn_more, the only other registered button.
            default:
                pager.setCurrentItem(3);
                fragmentNum = 3;
                break;
        }
        adapter.notifyDataSetChanged();
        selectSwitchbtn(fragmentNum);
        selectMainBtn();
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        Log.e("1111111", "onPageSelected" + arg0);
        // Swipes update the highlight but leave fragmentNum unchanged.
        selectSwitchbtn(arg0);
        selectMainBtn();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    private void initViews() {
        pager = (ViewPager) findViewById(R.id.viewPager);
        mInternet = (LinearLayout) findViewById(R.id.btn_Internet);
        mLAN = (LinearLayout) findViewById(R.id.btn_Lan);
        mFile = (LinearLayout) findViewById(R.id.btn_File);
        mEvent = (LinearLayout) findViewById(R.id.btn_Event);
        mInfo = (LinearLayout) findViewById(R.id.btn_more);
        mLANbtn = (Button) findViewById(R.id.lan_btn);
        mFilebtn = (Button) findViewById(R.id.file_btn);
        mEventbtn = (Button) findViewById(R.id.event_btn);
        mMorebtn = (Button) findViewById(R.id.info_btn);
        mLANtext = (TextView) findViewById(R.id.lan_text);
        mFiletext = (TextView) findViewById(R.id.file_text);
        mEventtext = (TextView) findViewById(R.id.event_text);
        mMoretext = (TextView) findViewById(R.id.info_text);
        pager.setOnPageChangeListener(this);
        mLAN.setOnClickListener(this);
        mFile.setOnClickListener(this);
        mEvent.setOnClickListener(this);
        mInfo.setOnClickListener(this);
        mInternet.setOnClickListener(this);
    }

    /**
     * Assigned in onCreate, before onResume adds the observer, so the callbacks below can use it.
     */
    CamFragment mCamFragment;

    @Override
    public void onSearchedOne(LANCamManager.LANCAM cam) {
        Log.e(" ", " " + mData.isEmpty() + isLan);
        // Only the first camera is kept: once mData has an entry, later sightings are ignored
        // until onSearched clears it.
        if (mData.isEmpty()) {
            CamModel model = new CamModel();
            model.setName(cam.alias);
            model.setUID(cam.uid);
            model.setStatus(getString(R.string.str_Online));
            mData.add(model);
            // The camera list is told on every tab, as the pager may keep its view alive.
            mCamFragment.onSearched(mData);
        }
    }

    @Override
    public void onSearched(List<LANCamManager.LANCAM> cams) {
        // Only an empty result is acted on: the list is cleared and the fragment notified, once,
        // if the list was not already empty. A non-empty result leaves mData unchanged.
        if (cams.isEmpty()) {
            if (!mData.isEmpty()) {
                mData.clear();
                mCamFragment.onSearched(mData);
            }
        }
    }
}
