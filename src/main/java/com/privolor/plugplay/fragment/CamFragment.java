/*
 * Shows the connected camera as the single entry of a list and drives the connection to it. When
 * the Wi-Fi helper reports a network whose SSID contains one of the device prefixes, the gateway
 * address goes to the communication service, which opens the control connection. A state listener
 * on the shared client then fills or clears the list, requests device access and schedules
 * reconnects through a main-looper handler. The service starts at onStart; at onDestroy it is
 * stopped and the client released.
 */
package com.privolor.plugplay.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.privolor.plugplay.R;
import com.privolor.plugplay.VCRActivity;
import com.privolor.plugplay.adapter.CamAdapter;
import com.privolor.plugplay.bean.CamModel;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.utils.Constants;
import com.jieli.stream.dv.running2.interfaces.OnWifiCallBack;
import com.jieli.stream.dv.running2.ui.service.CommunicationService;
import com.jieli.stream.dv.running2.util.ClientManager;
import com.jieli.stream.dv.running2.util.IConstant;
import com.jieli.stream.dv.running2.util.WifiHelper;

import java.util.ArrayList;
import java.util.List;

public class CamFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnWifiCallBack{

	private static final String tag = "CamFragment";

	private static final int MSG_RECONNECTION_DEVICE = 0;
	private static final int MSG_STOP_RECONNECTION_DEVICE = 1;
	private static final int MSG_CONNECT_CTP = 3;

	private static final int MSG_SWITCH_TABS = 2;

	ListView mListView;
	/**
	 * Static, so the list outlives fragment re-creation and is shared by every instance; the
	 * adapter made on each start wraps this same list.
	 */
	static List<CamModel> mData= new ArrayList<>();

	CamAdapter mAdapter;
	ImageView mIvRefresh;
	private boolean isReConnectDev = false;



	@Override
	protected void initFragmentLayout() {
		mLayoutId = R.layout.fragment_cam;
		// Registered here because initFragmentLayout runs from onCreateView after the helper is
		// set; onDestroy removes it.
		mWifiHelper.registerOnWifiCallback(this);
	}

	@Override
	public void onStart() {
		// super.onStart first builds the views and adapter and registers the broadcast receiver;
		// only then is the service started.
		super.onStart();
		Intent intent = new Intent(mActivity, CommunicationService.class);
		mActivity.startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWifiHelper.unregisterOnWifiCallback(this);
		// Drops queued reconnect and connect messages so none fires after the fragment is gone.
		mHandler.removeCallbacksAndMessages(null);
		ClientManager.getClient().unregisterConnectStateListener(deviceConnectStateListener);
		ClientManager.release();
		Intent intent = new Intent(mActivity, CommunicationService.class);
		mActivity.stopService(intent);
	}

	@Override
	protected void initFragmentParas() {
		initViwes(mView);
		// A new adapter is made on every start and bound to the shared static list.
		mAdapter=new CamAdapter(getActivity(),mData);
		mListView.setAdapter(mAdapter);
	}

	private void initViwes(View view) {
		mListView = (ListView) view.findViewById(R.id.lanListView);
		mIvRefresh = (ImageView) view.findViewById(R.id.refresh_btn_record);
		mIvRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		mListView.setOnItemClickListener(this);
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Intent intent=new Intent(getActivity(), VCRActivity.class);
		// The clicked entry's name, set from the device SSID in updateDeviceMsg, goes to the
		// player screen as "deviceName".
		intent.putExtra("deviceName", mData.get(i).getName());
		startActivity(intent);
	}

	private final OnConnectStateListener deviceConnectStateListener = new OnConnectStateListener() {
		@Override
		public void onStateChanged(Integer status) {
			Log.i(tag, "--onStateChanged-- " + Constants.getConnectDescription(status));
			// Status 0 shows the device, cancels pending reconnect work and sends an access
			// request. Statuses 3 and 4 schedule a reconnect after 100 ms, replacing any one
			// already queued. Status 1 clears the list.
			switch (status) {
				case 0:
					updateDeviceMsg();
					Log.i(tag, "Third, connect device success...");
					mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
					mHandler.removeMessages(MSG_STOP_RECONNECTION_DEVICE);
					isReConnectDev = false;
					ClientManager.getClient().tryToAccessDevice(String.valueOf(101), new SendResponse() {
						@Override
						public void onResponse(Integer code) {
							// A response other than 1 is only logged; the connection is kept.
							if (code != 1) {
								Log.e(tag, "Send failed!!!");
							}
						}
					});
					break;
				case 3:
				case 4:
					Log.w(tag, "error disconnected:WifiState=" + mWifiHelper.getWifiState());
					mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
					mHandler.sendEmptyMessageDelayed(MSG_RECONNECTION_DEVICE, 100);
					break;
				case 1:
					mData.clear();
					mAdapter.notifyDataSetChanged();
					break;
			}
		}
	};



	/**
	 * 连接设备数据端
	 *
	 * @param connectIP
	 */
	public void connectDevice(String connectIP) {
		Log.i(tag, "Second, connect device IP=" + connectIP + ", isConnected=" + ClientManager.getClient().isConnected());
		// If already connected, nothing happens. Otherwise any queued connect request is replaced
		// by one carrying this IP, sent after 100 ms, and the state listener is registered to
		// receive the result.
		if (!ClientManager.getClient().isConnected()) {
			mHandler.removeMessages(MSG_CONNECT_CTP);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CONNECT_CTP, connectIP), 100);
			ClientManager.getClient().registerConnectStateListener(deviceConnectStateListener);
		}
	}

	@Override
	public void onConnected(WifiInfo wifiInfo) {
		String ssid = WifiHelper.formatSSID(wifiInfo.getSSID());
		Log.w(tag, "onConnected: SSID=" + ssid + ", isReConnectDev=" + isReConnectDev);
		// Only SSIDs containing one of the two device prefixes start a connection to the Wi-Fi
		// gateway; any other network retries only when a reconnect is pending.
		if (!TextUtils.isEmpty(ssid) && (ssid.contains(IConstant.WIFI_PREFIX) || ssid.contains(IConstant.WIFI_PREFIX2))) {
			isReConnectDev = false;
			String connectIP = mWifiHelper.getGateWay(mApplication);
			connectDevice(connectIP);
		} else if (isReConnectDev) {
			mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
			mHandler.sendEmptyMessageDelayed(MSG_RECONNECTION_DEVICE, 100);
		}
	}

	@Override
	public void onError(int error) {

	}

	private void updateDeviceMsg() {
		// The camera name is the current SSID; no connection info or an empty SSID leaves the list
		// unchanged.
		WifiInfo wifiInfo = mWifiHelper.getWifiConnectionInfo();
		String deviceSSID = WifiHelper.formatSSID(wifiInfo == null ? null : wifiInfo.getSSID());
		if (!TextUtils.isEmpty(deviceSSID)) {
			mData.clear();
			CamModel camModel = new CamModel();
			camModel.setName(deviceSSID);
			camModel.setStatus(getString(R.string.str_Online));
			mData.add(camModel);
			mAdapter.notifyDataSetChanged();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_RECONNECTION_DEVICE:
					// Retries with the current gateway address through connectDevice, which does
					// nothing once the client is connected.
					connectDevice(mWifiHelper.getGateWay(mApplication));
					break;
				case MSG_STOP_RECONNECTION_DEVICE:
					mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
					break;
				case MSG_CONNECT_CTP:
					String connectIP = (String) msg.obj;

					// Command 1 with the target IP asks the service to open the connection;
					// without an IP the extra is left out.
					Intent intent = new Intent(getActivity(), CommunicationService.class);
					intent.putExtra("service_command", 1);
					if (!TextUtils.isEmpty(connectIP)) {
						intent.putExtra("connect_ip", connectIP);
					}
					getActivity().startService(intent);
					break;
			}
		}
	};
}
