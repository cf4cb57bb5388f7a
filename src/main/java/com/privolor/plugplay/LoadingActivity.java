/*
 * Shows a loading layout and then forwards the user according to the static flag
 * MainApplication.noFirst. When the flag is false, GuideHelpActivity opens at once; otherwise
 * MainActivity opens after a one-second delay. The forwarding sits in onStart, so it runs again
 * each time this screen becomes visible. onPause finishes the activity only when the flag is true,
 * so in the guide path it stays on the back stack. A helper for checking and requesting
 * permissions, with its result callback, uses request code 1.
 */
package com.privolor.plugplay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.jieli.stream.dv.running2.ui.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class LoadingActivity extends Activity {

    /**
     * Holds the permissions from the array below that were found not granted; requestPermission
     * rebuilds it on each call.
     */
    List<String> mPermissionList = new ArrayList<>();
    String[] permissions = new String[]{

            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loadingactivity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the flag is false, the guide opens immediately and this activity is not finished,
        // because onPause finishes it only when the flag is true.
        if (!MainApplication.noFirst){
            startActivity(new Intent(LoadingActivity.this,GuideHelpActivity.class));

        }
        else {
            // A Handler built without a Looper binds to the calling thread. onStart runs on the
            // main thread, so the Runnable runs there after 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }, 1000);
        }}

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing here, once MainActivity covers this screen, keeps Back from returning to the
        // loading layout.
        if (MainApplication.noFirst)
        LoadingActivity.this.finish();
    }
    private void requestPermission() {
        // Cleared first so repeated calls don't add the same permission twice.
        mPermissionList.clear();
        // 判断权限
        for (int i = 0; i < permissions.length; i++) {
            if (ActivityCompat.checkSelfPermission(this, permissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        // 请求权限
        if (!mPermissionList.isEmpty()) {
            // Only the missing ones are asked for. For example, if just RECORD_AUDIO is denied,
            // the array holds that one entry.
            ActivityCompat.requestPermissions(this,
                    mPermissionList.toArray(new String[mPermissionList.size()]), 1);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is parallel to the permissions array passed back, which holds only
                // what was actually requested.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
