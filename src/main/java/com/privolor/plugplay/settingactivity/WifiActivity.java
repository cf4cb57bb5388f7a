/*
 * Lists the SSIDs from the Wi-Fi manager's latest scan results and lets the user pick one into a
 * name field. onCreate reads a serialized CamModel from the "model" intent extra, then initViews
 * binds the views and creates the shared data list. After that the adapter is built over that same
 * list and refreshData fills it. A row tap copies its SSID into the name field, and the switch
 * image shows or hides the settings layout. The confirm button opens a dialog whose OK saves the
 * CamModel, sets RESULT_OK and finishes.
 */
package com.privolor.plugplay.settingactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privolor.plugplay.R;
import com.privolor.plugplay.bean.CamModel;
import com.privolor.plugplay.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	TextView mSure, mReturn;
	LinearLayout mLayout;
	ListView listView;
	List<String> data;
	TextView mWifiName;
	ImageView mSwith;
	ArrayAdapter<String> adapter;
	// WIFI管理类
	public WifiManager wifiManager;
	public ConnectivityManager connectManager;

	public DhcpInfo dhcpInfo;
	public WifiInfo wifiInfo;
	public NetworkInfo netInfo;
	ArrayList<ScanResult> list;
	/**
	 * Starts true to match the switch shown as on, so the first tap switches it off.
	 */
	boolean isOpenWifi = true;
	private CamModel mCamModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.video_wifi);

		this.mCamModel = (CamModel) getIntent().getSerializableExtra("model");

		// Must run before the adapter is built, because it creates the data list the adapter
		// wraps.
		initViews();
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, data);
		listView.setAdapter(adapter);
		refreshData();
	}

	/**
	 * Rebuilds data in scan order from the last scan the system holds; it does not start a new
	 * scan.
	 */
	private void refreshData() {
		list = (ArrayList<ScanResult>) wifiManager.getScanResults();
		data.clear();
		for (int i = 0; i < list.size(); i++) {
			String ssid = list.get(i).SSID;
			data.add(ssid);
		}
		// The adapter holds the same data list object, so notifying it is enough to redraw the
		// rows.
		adapter.notifyDataSetChanged();
		// Shows the first SSID as the default choice, or clears the field when the scan returned
		// nothing.
		if (data.size() > 0)
			mWifiName.setText(data.get(0));
		else
			mWifiName.setText("");
	}

	protected void onStart() {
		super.onStart();
		// list is already set because onCreate calls refreshData before onStart. list and data are
		// filled together, so their sizes match.
		if (list.size() > 0)
			mWifiName.setText(data.get(0));
		else
			mWifiName.setText("");
	}

	private void initViews() {
		mLayout = (LinearLayout) findViewById(R.id.setting_wifi_param_layout);
		mSure = (TextView) findViewById(R.id.btn_setWifiIp);
		mReturn = (TextView) findViewById(R.id.btn_Wifi_return);
		mWifiName = (TextView) findViewById(R.id.setting_wifi_SSID_text);
		mSwith = (ImageView) findViewById(R.id.setting_wifi_swich_img);
		listView = (ListView) this.findViewById(R.id.wifi_list);

		mSure.setOnClickListener(this);
		mReturn.setOnClickListener(this);
		mSwith.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		data = new ArrayList<String>();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_setWifiIp:
			DialogUtils.settingWIFI(this, R.string.str_config_success,
					R.string.str_wifi_restarting,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							CamModel.saveCamModel(WifiActivity.this,
									mCamModel);
							setResult(RESULT_OK);
							WifiActivity.this.finish();
						}
					});
			break;
		case R.id.btn_Wifi_return:
			this.finish();
			break;
		case R.id.setting_wifi_swich_img:
			// Hiding uses INVISIBLE, so the layout keeps its space while the switch is off.
			isOpenWifi = !isOpenWifi;
			if (isOpenWifi) {
				mSwith.setImageResource(R.drawable.swich_on);
				mLayout.setVisibility(View.VISIBLE);
				this.refreshData();
			} else {
				mSwith.setImageResource(R.drawable.swich_off);
				mLayout.setVisibility(View.INVISIBLE);
			}
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		// position indexes data directly because the adapter was built over that list.
		mWifiName.setText(data.get(position));
	}

	/**
	 * Reorders the caller's list in place by swapping entries according to their signal level.
	 */
	private void sortByLevel(ArrayList<ScanResult> list) {

		for (int i = 0; i < list.size(); i++)
			for (int j = 1; j < list.size(); j++) {
				if (list.get(i).level < list.get(j).level) {
					ScanResult temp = list.get(i);
					list.set(i, list.get(j));
					list.set(j, temp);
				}

			}
	}

	public String FormatString(int value) {

		byte[] b = this.intToByteArray(value);
		String temp = "";

		for (int i = b.length - 1; i >= 0; i--) {
			temp += b[i] & 255;
			if (i > 0)
				temp += ".";
		}

		return temp;

	}

	/**
	 * Big-endian split: b[0] takes bits 31..24 and b[3] takes bits 7..0.
	 */
	public byte[] intToByteArray(int a) {
		int len = 4;
		byte[] b = new byte[len];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (a >>> 8 * (b.length - 1 - i) & 0xFF);
		return b;

	}
}
