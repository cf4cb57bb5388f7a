/*
 * Inflates the about layout, then fills the name from the application label and the version
 * through the str_about_version format. It sets MainApplication's no-scroll flag while resumed and
 * clears it on pause.
 */
package com.privolor.plugplay.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privolor.plugplay.R;
import com.jieli.stream.dv.running2.ui.MainApplication;

/**
 * About page that MoreFragment adds over the pager: the app's name and version.
 */
public class MoreAboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_about, container, false);
        TextView name = (TextView) view.findViewById(R.id.about_app_name);
        TextView version = (TextView) view.findViewById(R.id.about_app_version);
        // getActivity is non-null here because onCreateView runs only while the fragment is
        // attached.
        PackageManager pm = getActivity().getPackageManager();
        name.setText(getActivity().getApplicationInfo().loadLabel(pm));
        // The lookup uses the app's own package name; if it still throws, the version view keeps
        // whatever text the layout gives it.
        try {
            version.setText(getString(R.string.str_about_version,
                    pm.getPackageInfo(getActivity().getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // As on the General page: while shown, a tab click pops it (FragmentsActivity.onClick).
        MainApplication.setNoScroll(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag on pause restores pager scrolling once the page is hidden or the app
        // goes to the background.
        MainApplication.setNoScroll(false);
    }
}
