package com.privolor.plugplay.oldversion;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment {
    protected Activity mActivity;
    protected View mView;
    /**
     * Stays -1 until initFragmentLayout sets it. Subclasses must set it there, because it is
     * inflated right after.
     */
    protected int mLayoutId = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the view from earlier. It is detached from its old parent first, if it still has
        // one (the pager removes a detached page's view), because a view can have only one parent.
        if (mView != null) {
            if (mView.getParent() != null) ((ViewGroup) mView.getParent()).removeView(mView);
            return mView;
        }
        initFragmentLayout();
        // Inflated with a null root, so the container's layout params are not applied to the root
        // element.
        mView = inflater.inflate(mLayoutId, null);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so subclasses repeat their setup each time the fragment starts.
        initFragmentParas();
    }

    protected abstract void initFragmentLayout();

    protected abstract void initFragmentParas();

}
