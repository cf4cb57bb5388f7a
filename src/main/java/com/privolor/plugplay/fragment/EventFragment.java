/*
 * Inflates the event layout and does nothing at start; all other behavior comes from BaseFragment.
 */
package com.privolor.plugplay.fragment;

import com.privolor.plugplay.R;

public class EventFragment extends BaseFragment {

    @Override
    protected void initFragmentLayout() {
        mLayoutId = R.layout.fragment_event;
    }

    @Override
    protected void initFragmentParas() {

    }

}
