/*
 * Shows the "more" screen: external storage capacity, plus rows that open sub-screens or act on
 * the spot. onCreateView reads the storage figures into totalMemory and availableMemory before it
 * binds the views, so the text views get the computed values rather than the "0 GB" defaults. The
 * about and general rows put a new fragment on top inside R.id.fragmentLayout with a back-stack
 * entry. Help starts GuideHelpActivity, share passes a text to ActivityUtils, and update only
 * shows a toast.
 */
package com.privolor.plugplay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privolor.plugplay.GuideHelpActivity;
import com.privolor.plugplay.R;
import com.privolor.plugplay.utils.ActivityUtils;

/**
 * 更多界面Fragment
 */
public class MoreFragment extends Fragment implements View.OnClickListener {

    TextView mSDvolumetotal, mSDvolumeAvaliable, mFlowMonth, mFlowTotal;
    RelativeLayout mShare, mUpdate, mAbout, mGeneral, mGuideHelp;
    /**
     * These placeholders appear only if getMemoryInfo has not run before initViews.
     */
    String totalMemory = "0 GB";
    String availableMemory = "0 GB";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // Must come before initViews, which copies the two strings into the text views.
        getMemoryInfo();
        initViews(view);
        return view;
    }

    /**
     * Each size is the block size times a block count: with 4096-byte blocks, 1,000,000 total
     * blocks and 250,000 available blocks, the results are 4,096,000,000 and 1,024,000,000 bytes
     * before formatting. Holding the values in long variables keeps such products from overflowing
     * int.
     */
    private String getMemoryInfo() {
        String path = Environment.getExternalStorageDirectory().getPath();
        StatFs statFs = new StatFs(path);
        long blocksize = statFs.getBlockSize();
        long blockSize = statFs.getBlockCount();
        long availableSize = statFs.getAvailableBlocks();
        totalMemory = Formatter.formatFileSize(getActivity(), blocksize * blockSize);
        availableMemory = Formatter.formatFileSize(getActivity(), blocksize * availableSize);
        String meminfo = "总空间: " + totalMemory + "\n可用空间: " + availableMemory;
        return meminfo;
    }

    @Override
    public void onClick(View v) {
        // Each row id registered in initViews has a case here; any other id does nothing.
        switch (v.getId()) {
            case R.id.more_about:
                MoreAboutFragment mMoreAboutFragment = new MoreAboutFragment();
                addFragment(mMoreAboutFragment);
                break;
            case R.id.more_general:
                MoreGeneralFragment mMoreGeneralFragment = new MoreGeneralFragment();
                addFragment(mMoreGeneralFragment);
                break;
            case R.id.more_help:
                Intent intent = new Intent(getActivity(),GuideHelpActivity.class);
                startActivity(intent);
                break;
            case R.id.more_share:
                ActivityUtils.shareMsg(getActivity(), null, null, "APP链接", null);
                break;
            case R.id.more_updateVersion:
                Toast.makeText(getActivity(), R.string.str_update_noneed, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * add rather than replace leaves this fragment in place beneath the new one, and
     * addToBackStack lets Back or popBackStack remove the new one again. getActivity() must be
     * non-null, so this works only while the fragment is attached.
     */
    private void addFragment(Fragment mFragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragmentLayout, mFragment);
        transaction.addToBackStack("添加fragment回退");
        transaction.commit();
    }

    private void initViews(View view) {
        mSDvolumetotal = (TextView) view.findViewById(R.id.more_SD_totalVolume);
        mSDvolumetotal.setText(totalMemory);
        mSDvolumeAvaliable = (TextView) view.findViewById(R.id.more_SD_useableVolume);
        mSDvolumeAvaliable.setText(availableMemory);
        mFlowMonth = (TextView) view.findViewById(R.id.more_flow_month);
        mFlowTotal = (TextView) view.findViewById(R.id.more_flow_total);
        mShare = (RelativeLayout) view.findViewById(R.id.more_share);
        mUpdate = (RelativeLayout) view.findViewById(R.id.more_updateVersion);
        mAbout = (RelativeLayout) view.findViewById(R.id.more_about);
        mGeneral = (RelativeLayout) view.findViewById(R.id.more_general);
        mGuideHelp= (RelativeLayout) view.findViewById(R.id.more_help);
        mShare.setOnClickListener(this);
        mUpdate.setOnClickListener(this);
        mAbout.setOnClickListener(this);
        mGeneral.setOnClickListener(this);
        mGuideHelp.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        Log.e("FragmentMORE", "onStart");
        super.onStart();
    }

    @Override
    public void onPause() {
        Log.e("FragmentMORE", "onPause");
        super.onPause();
    }
}
