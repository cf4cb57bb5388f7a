/*
 * Home screen that lists the saved camera and routes the user to device screens based on the Wi-Fi
 * network the phone has joined. On each resume it registers with WifiHelper. Each onConnected
 * callback marks list entries Online or Offline against the SSID and sets mType from the SSID
 * text. Bottom-tab clicks then open the new or the old FragmentsActivity with a fragment index, or
 * show a toast while mType is IS_ERROR. On API 23 and above, it requests any missing storage,
 * audio and location permissions in onCreate.
 */
package com.privolor.plugplay;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privolor.plugplay.adapter.CamAdapter;
import com.privolor.plugplay.bean.CamModel;
import com.jieli.stream.dv.running2.interfaces.OnWifiCallBack;
import com.jieli.stream.dv.running2.ui.MainApplication;
import com.jieli.stream.dv.running2.util.WifiHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnWifiCallBack {

    private static final String TAG = "MainActivity";
    CamAdapter mAdapter;
    ListView mListView;
    List<CamModel> mData = new ArrayList<>();
    private LinearLayout mInternet;
    private LinearLayout mLAN;
    private LinearLayout mFile;
    private LinearLayout mEvent;
    private LinearLayout mInfo;
    private Button mInternetBtn;
    private TextView mInternetText;
    private TextView mForgetPwd;
    private TextView mRegister;
    private Button mLogin;
    private ImageButton mPastRecord;
    private ImageButton mScan;
    private ImageButton mPwd;
    /**
     * Starts at 0, which equals IS_ERROR, so every tab shows the "connect WIFI" toast until
     * onConnected reports a matching SSID.
     */
    private int mType;

    List<String> mPermissionList = new ArrayList<>();
    String[] permissions = new String[]{

            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private final int IS_ERROR = 0,IS_OLD = 1,IS_NEW = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //6.0及以上动态申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission();
        }
        // initData must run before initViews, because the adapter is built over the same mData
        // list. Later status changes show only after notifyDataSetChanged.
        initData();
        initViews();
    }

    private void initData() {
        // getCamModel can return null; the list then stays empty and nothing can be tapped.
        CamModel ability = CamModel.getCamModel(this);
        if (ability!=null){
            // Every entry starts Offline, which onItemClick treats as not openable until
            // refreshStatus marks it Online.
            ability.setStatus(getString(R.string.str_Offline));
            mData.add(ability);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume, so onConnected can arrive whenever WifiHelper reports a
        // connection.
        WifiHelper.getInstance(MainApplication.getApplication()).registerOnWifiCallback(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    private void refreshStatus(String id){
        // Posting to the list view runs the update on the UI thread, whichever thread called
        // refreshStatus.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                for (CamModel model:mData
                     ) {
                    // Exact, case-sensitive match of the entry name against the formatted SSID.
                    // For example, with SSID "CamA", an entry named "CamA" becomes Online and
                    // every other entry becomes Offline.
                    if (model.getName().equals(id))
                    model.setStatus(getString(R.string.str_Online));
                    else
                        model.setStatus(getString(R.string.str_Offline));
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }
    private void initViews() {

        mInternet = (LinearLayout) findViewById(R.id.btn_Internet);
        mLAN = (LinearLayout) findViewById(R.id.btn_Lan);
        mFile = (LinearLayout) findViewById(R.id.btn_File);
        mEvent = (LinearLayout) findViewById(R.id.btn_Event);
        mInfo = (LinearLayout) findViewById(R.id.btn_more);
        mInternetBtn = (Button) findViewById(R.id.internet_btn);
        mInternetText = (TextView) findViewById(R.id.internet_text);
        mInternet.setOnClickListener(this);
        mLAN.setOnClickListener(this);
        mFile.setOnClickListener(this);
        mEvent.setOnClickListener(this);
        mInfo.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.lanListView);
        mListView.setOnItemClickListener(this);
        mAdapter = new CamAdapter(MainActivity.this, mData);
        mListView.setAdapter(mAdapter);

    }

    //单个Item点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Compared with the localized Offline text, so any other status, including Online, opens
        // VCRActivity with the entry's name.
        if (!mData.get(position).getStatus().equals(getString(R.string.str_Offline))) {
            Intent intent = new Intent(this, VCRActivity.class);//VCR
            intent.putExtra("deviceName", mData.get(position).getName());
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Highlights the Internet tab while the screen is visible; onStop restores the plain look.
        mInternetBtn.setBackgroundResource(R.drawable.start_bottom_remote_s);
        mInternetText.setTextColor(getResources().getColor(R.color.list_bg_selected));
    }

    @Override
    protected void onStop() {
        super.onStop();


        mInternetBtn.setBackgroundResource(R.drawable.start_bottom_remote);
        mInternetText.setTextColor(getResources().getColor(R.color.list_bg));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**处理扫描结果（在界面上显示）*/
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                Toast.makeText(MainActivity.this, bundle.getString("result"), Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onClick(View v) {

        // The target class depends only on mType and is chosen before the switch. The Internet tab
        // launches it with no "fragmentNUM" extra.
        Intent intent = null;
//Type:1 Old
        if (mType == IS_NEW)
            intent = new Intent(this, FragmentsActivity.class);
        else if (mType == IS_OLD)
            intent = new Intent(this, com.privolor.plugplay.oldversion.FragmentsActivity.class);
        else{
            Toast.makeText(this, "Please connect WIFI !!!", Toast.LENGTH_SHORT).show();
            return ;
        }
        // The other tabs map to fragment indexes 0 (LAN), 1 (File), 2 (Event) and 3 (more).
        switch (v.getId()) {
            case R.id.btn_Internet:
                break;
            case R.id.btn_Lan:
                intent.putExtra("fragmentNUM", 0);
                break;
            case R.id.btn_File:
                intent.putExtra("fragmentNUM", 1);
                break;
            case R.id.btn_Event:
                intent.putExtra("fragmentNUM", 2);
                break;
            case R.id.btn_more:
                intent.putExtra("fragmentNUM", 3);
                break;
        }
        startActivity(intent);
    }


    private void requestPermission() {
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
                // Only granted entries go on to the location check below. Denials just query the
                // rationale state.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);

                        } else {
                        Log.e(TAG, "onRequestPermissionsResult: "+i+" "+permissions[i] );
                        // i indexes the array actually requested, which held only the permissions
                        // missing at request time, so location is found by name.
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]))
                        registerBroadCastReceiver();

                        }
                    }
                }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConnected(WifiInfo wifiInfo) {
        // The SSID is normalized by WifiHelper.formatSSID before it is compared with entry names
        // and the model text.
        String f_ssid = WifiHelper.formatSSID(wifiInfo.getSSID());
        Log.e(TAG, "onConnected: SSID=" + f_ssid);
        refreshStatus(f_ssid);
        // contains is case-sensitive, and "MD81S" is tested first, so an SSID holding both strings
        // gives IS_OLD. For example, "MD81s_01" gives IS_NEW and "Home" gives IS_ERROR.
        if (f_ssid.contains("MD81S"))
        {mType = IS_OLD;

        }
        else if (f_ssid.contains("MD81s"))
        {mType = IS_NEW;

        }
        else {mType = IS_ERROR;

        }
    }

    @Override
    public void onError(int i) {
        // Errors are only logged, and mType keeps its last value.
        Log.e(TAG, "onError: " + i);
    }

}
