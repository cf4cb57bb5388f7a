/*
 * Shows a three-page guide in a ViewPager, choosing Chinese or alternate images by locale, with a
 * row of dots marking the current page. The page images are built once in initViews, and the
 * adapter only attaches and detaches those same views. The finish button appears only on the last
 * page; tapping it sets MainApplication.noFirst, and onPause saves that value through
 * UserInfo.setisFirst.
 */
package com.privolor.plugplay;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privolor.plugplay.utils.UserInfo;
import com.jieli.stream.dv.running2.ui.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class GuideHelpActivity extends Activity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	ViewPager viewPager;  
	/**
	 * imgES must be at least as long as imgCN, because the loops index both arrays by
	 * imgCN.length.
	 */
	int[] imgCN = new int[] { R.drawable.guide_1, R.drawable.guide_2,
			R.drawable.guide_3 };
	int[] imgES = new int[] { R.drawable.guide_1_en, R.drawable.guide_2_en,
			R.drawable.guide_3_en };
	List<ImageView> images = new ArrayList<ImageView>();
	LinearLayout layout;
	Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidehelp_activity);
		initViews();
		GuidleAdapter adapter = new GuidleAdapter();
		viewPager.setAdapter(adapter);
	}

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.guidehelp_pager);
		layout = (LinearLayout) findViewById(R.id.helpguide_layout);
		button = (Button) findViewById(R.id.guideButton);
		button.setOnClickListener(this);
		// Creates one page image and one dot per entry; only the dot for page 0 starts white,
		// because the pager opens on the first page.
		for (int i = 0; i < imgCN.length; i++) {
			ImageView img = new ImageView(this);
			ImageView dot = new ImageView(this); 
			dot.setImageResource(R.drawable.guide_dot_black);
			if (i==0) {
				dot.setImageResource(R.drawable.guide_dot_white);
			}
			// A country of exactly "CN" selects imgCN, and any other country selects imgES.
			if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
				img.setImageResource(imgCN[i]);
			}else {
				img.setImageResource(imgES[i]);
			}
			
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			images.add(img);
			layout.addView(dot);
		}
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Rebuilds every dot black, then whitens the one at the selected index, e.g. page 2
		// whitens child 2 and shows the button, since 2 equals 3 - 1.
		layout.removeAllViews();
		for (int i = 0; i < imgCN.length; i++) {
			ImageView dot = new ImageView(this); 
			dot.setImageResource(R.drawable.guide_dot_black);
			layout.addView(dot);
		}
		ImageView dot = (ImageView) layout.getChildAt(arg0);
		dot.setImageResource(R.drawable.guide_dot_white);
		if (arg0 == images.size() - 1) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.guideButton:
			Log.e("onClick", " "+MainApplication.noFirst);
			// The flag is only ever set to true here, never back; finish then leads to onPause,
			// which saves it.
			if (!MainApplication.noFirst) {
				MainApplication.noFirst = true;
			}
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, writing whatever noFirst holds at that moment.
		UserInfo.setisFirst(this, MainApplication.noFirst);
	}

	private class GuidleAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same ImageView instance is reused for each position, so destroyItem must remove
			// it before the view can be added to a container again.
			container.addView(images.get(position));
			return images.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView(images.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity check is
			// enough.
			return view == object;
		}
	}
}
