/*
 * Settings screen with two switches, voice and alerts, backed by the static flags
 * MainApplication.isvoice and isalers. Each tap flips one flag and redraws both switch images from
 * the flags. onResume calls MainApplication.setNoScroll(true) and redraws, while onPause reverses
 * that call with false and saves both flags through UserInfo.
 */
package com.privolor.plugplay.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privolor.plugplay.R;
import com.privolor.plugplay.utils.UserInfo;
import com.jieli.stream.dv.running2.ui.MainApplication;

public class MoreGeneralFragment extends Fragment implements View.OnClickListener {
    ImageView mVoice, mAlerts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_general, container, false);
        // The root layout gets this listener but has no case in onClick, so taps on it are
        // consumed with no effect.
        LinearLayout mGeneralLiner = (LinearLayout) view.findViewById(R.id.generallinerLayout);
        mVoice = (ImageView) view.findViewById(R.id.general_voice_image);
        mAlerts = (ImageView) view.findViewById(R.id.general_alerts_image);
        mGeneralLiner.setOnClickListener(this);
        mVoice.setOnClickListener(this);
        mAlerts.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.general_alerts_image:
                MainApplication.isalers = !MainApplication.isalers;
                setImageupdate();
                break;
            case R.id.general_voice_image:
                MainApplication.isvoice = !MainApplication.isvoice;
                setImageupdate();
                break;

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.setNoScroll(true);
        // Redraws from the static flags, which may have changed while this screen was not showing.
        setImageupdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume. The flags are saved here so changes made on this screen persist.
        MainApplication.setNoScroll(false);
        UserInfo.setAlerts(getActivity(), MainApplication.isalers);
        UserInfo.setVoice(getActivity(), MainApplication.isvoice);
    }

    /**
     * Sets both images on every call, so either toggle refreshes both switches.
     */
    private void setImageupdate() {
        if (MainApplication.isvoice)
            mVoice.setImageResource(R.drawable.swich_on);
        else
            mVoice.setImageResource(R.drawable.swich_off);
        if (MainApplication.isalers)
            mAlerts.setImageResource(R.drawable.swich_on);
        else
            mAlerts.setImageResource(R.drawable.swich_off);
    }
}
