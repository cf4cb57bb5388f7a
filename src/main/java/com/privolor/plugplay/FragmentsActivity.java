/*
 * Hosts four fragment pages in a ViewPager under a bottom tab bar, where both tab taps and page
 * swipes refresh the tab highlight. The starting page comes from the "fragmentNUM" intent extra;
 * when it is 0, a splash animation and a vibration are shown and then hidden after 1.5 s. The
 * highlight is driven by four one-shot flags: selectSwitchbtn sets one, and selectMainBtn reads it
 * and then clears all of them, so the two are always called in that order. The Internet tab
 * finishes the activity instead of switching pages.
 */
package com.privolor.plugplay;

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

import com.privolor.plugplay.adapter.FragmentsAdapter;
import com.privolor.plugplay.fragment.CamFragment;
import com.privolor.plugplay.fragment.EventFragment;
import com.privolor.plugplay.fragment.FileFragment;
import com.privolor.plugplay.fragment.MoreFragment;
import com.jieli.stream.dv.running2.ui.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class FragmentsActivity extends FragmentActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {
	LinearLayout mInternet, mLAN, mFile, mEvent, mInfo;
	Button mLANbtn, mFilebtn, mEventbtn, mMorebtn;
	TextView mLANtext, mFiletext, mEventtext, mMoretext;
	/**
	 * Only one flag is meant to be true between a selectSwitchbtn call and the following
	 * selectMainBtn call.
	 */
	boolean isLan, isFile, isEvent, isMore;
	Vibrator vibrator;
	/**
	 * Page index from 0 to 3, matching the order in which fragments are added; onStart restores
	 * the pager to it.
	 */
	int fragmentNum;
	List<Fragment> fragments = new ArrayList<Fragment>();
	FragmentsAdapter adapter;
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.fragmentactivity, null);
		setContentView(view);
		initViews();
		// Read before linkAnimation, which checks it; a missing extra defaults to 0, the first
		// page, and shows the splash.
		fragmentNum = getIntent().getIntExtra("fragmentNUM", 0);
		linkAnimation();
		// The order of these adds fixes the page indexes 0 to 3 used by the tab click cases and
		// selectSwitchbtn.
		fragments.add(new CamFragment());
		fragments.add(new FileFragment());
		fragments.add(new EventFragment());
		fragments.add(new MoreFragment());
		adapter = new FragmentsAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(adapter);
	}

	private void linkAnimation() {
		// The hide runs 1500 ms later whatever the page; vibrator is only set when fragmentNum is
		// 0, so the null check covers other pages.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (vibrator != null) {
					vibrator.cancel();
				}
				findViewById(R.id.animationlayout).setVisibility(View.INVISIBLE);
			}
		}, 1500);
		if (fragmentNum == 0) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			long[] pattern = { 1000, 1500 }; // 停止 1000ms, 开启 1500ms
			// Repeat index -1 plays the pattern once. Because the delayed task cancels at 1500 ms,
			// the motor starts at 1000 ms and runs only about 500 ms.
			vibrator.vibrate(pattern, -1);
			findViewById(R.id.animationlayout).setVisibility(View.VISIBLE);
			ImageView imageView = (ImageView) findViewById(R.id.imageview);
			imageView.setImageResource(R.drawable.splash);

			// The splash resource must be an animation drawable, or this cast throws.
			AnimationDrawable animationDrawable = (AnimationDrawable) imageView
					.getDrawable();
			animationDrawable.start();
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
		// Re-applying the highlight and page here restores the last tab chosen by a tap or by the
		// intent whenever the activity becomes visible again.
		selectSwitchbtn(fragmentNum);
		selectMainBtn();
		pager.setCurrentItem(fragmentNum);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void selectSwitchbtn(int num) {
		switch (num) {
		case 0:
			isLan = true;
			break;
		case 1:
			isFile = true;
			break;
		case 2:
			isEvent = true;
			break;
		case 3:
			isMore = true;
			break;
		}
	}

	/**
	 * First resets all four tabs to their normal icon and colour, then highlights the first flag
	 * found true; the else-if chain lets only one tab be highlighted.
	 */
	private void selectMainBtn() {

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
			mLANtext.setTextColor(getResources().getColor(
					R.color.list_bg_selected));
		} else if (isFile) {
			mFilebtn.setBackgroundResource(R.drawable.start_bottom_file_s);
			mFiletext.setTextColor(getResources().getColor(
					R.color.list_bg_selected));
		} else if (isEvent) {
			mEventbtn.setBackgroundResource(R.drawable.start_bottom_event_s);
			mEventtext.setTextColor(getResources().getColor(
					R.color.list_bg_selected));
		} else if (isMore) {
			mMorebtn.setBackgroundResource(R.drawable.start_bottom_info_s);
			mMoretext.setTextColor(getResources().getColor(
					R.color.list_bg_selected));
		}
		// Clearing the flags is required: a flag left true would win the else-if chain on the next
		// call, e.g. a stale isLan would hide a new isFile.
		isMore = false;
		isEvent = false;
		isFile = false;
		isLan = false;
	}

	@Override
	public void onClick(View v) {
		// When MainApplication.noScroll is set, the top back-stack entry is popped before the tab
		// switch.
		if (MainApplication.noScroll) {
			getSupportFragmentManager().popBackStack();
		}
		switch (v.getId()) {
		case R.id.btn_Internet:
			finish();
			break;
		case R.id.btn_Lan:
			pager.setCurrentItem(0);
			// Storing the index lets onStart restore this tab. setCurrentItem can also fire
			// onPageSelected, so the highlight may be applied twice with the same result.
			fragmentNum = 0;
			break;
		case R.id.btn_File:
			pager.setCurrentItem(1);
			fragmentNum = 1;
			break;
		case R.id.btn_Event:
			pager.setCurrentItem(2);
			fragmentNum = 2;
			break;
		case R.id.btn_more:
			pager.setCurrentItem(3);
			fragmentNum = 3;
			break;
		}
		adapter.notifyDataSetChanged();
		selectSwitchbtn(fragmentNum);
		selectMainBtn();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Swiping updates only the highlight; fragmentNum keeps the last tapped or intent value,
		// and that is what onStart restores.
		Log.e("1111111", "onPageSelected" + arg0);
		selectSwitchbtn(arg0);
		selectMainBtn();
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
}
