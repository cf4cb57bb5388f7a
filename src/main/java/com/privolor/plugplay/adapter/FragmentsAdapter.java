package com.privolor.plugplay.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter of the FragmentsActivity screens: one page per fragment, in list order.
 */
public class FragmentsAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public FragmentsAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

}
