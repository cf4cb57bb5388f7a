/*
 * System information and maintenance screen. initViews binds the info fields and the reboot,
 * factory reset, update and return buttons, fills the fields and routes every button to onClick.
 * The MAC field comes from the phone's current Wi-Fi connection through getLocalMac, while the
 * other fields are set to fixed text in initViews. Reboot, reset and update each open a
 * DialogUtils.delete confirmation before their listener runs, and return simply finishes the
 * activity.
 */
package com.privolor.plugplay.settingactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privolor.plugplay.R;
import com.privolor.plugplay.utils.DialogUtils;

public class SystemActivity extends Activity implements View.OnClickListener {
	ImageView mReturn;
	Button mReboot;
	Button mRefactory;
	Button mUpdate;
	TextView mIPadress;
	TextView mGateway;
	TextView mMACadress;
	TextView mCamVersion;
	TextView mStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_system);
		initViews();
	}
	
    /**
     * Returns the MAC address reported for the phone's current Wi-Fi connection, not the camera's;
     * reading it needs the ACCESS_WIFI_STATE permission, and on recent Android versions apps get a
     * fixed dummy value instead of the real address.
     */
    public String getLocalMac() {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }
	private void initViews() {
		mReturn = (ImageView) findViewById(R.id.btn_return);
		mReboot = (Button) findViewById(R.id.reboot_btn);
		mRefactory = (Button) findViewById(R.id.refactory_btn);
		mUpdate = (Button) findViewById(R.id.update_btn);
		mIPadress = (TextView) findViewById(R.id.IP_text);
		mGateway = (TextView) findViewById(R.id.GET_text);
		mMACadress = (TextView) findViewById(R.id.mac_text);
		mCamVersion = (TextView) findViewById(R.id.ver_text);
		mStatus = (TextView) findViewById(R.id.isonline_text);
		// IP, gateway, version and status are fixed text set here, not values read from the
		// device.
		mIPadress.setText("192.168.1.1");
		mGateway.setText("192.168.1.1");
		mMACadress.setText(getLocalMac());
		mCamVersion.setText("V1.0.XXX");
		mStatus.setText("...");
		mReboot.setOnClickListener(this);
		mRefactory.setOnClickListener(this);
		mUpdate.setOnClickListener(this);
		mReturn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.reboot_btn: // 重启
			// Each maintenance action waits for the dialog's confirmation; confirming reboot shows
			// the restarting message, and confirming reset shows the setting message.
			DialogUtils.delete(SystemActivity.this,R.string.str_sure_reboot, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(SystemActivity.this, R.string.str_lan_restarting, Toast.LENGTH_SHORT).show();
				}
			});
			break;
		case R.id.refactory_btn: // 重置
			DialogUtils.delete(SystemActivity.this,R.string.str_sure_refactory,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(SystemActivity.this, R.string.str_setting, Toast.LENGTH_SHORT).show();
				}
			});
			
			break;
		case R.id.update_btn: // 更新
			DialogUtils.delete(SystemActivity.this,R.string.str_onekey_update_sure,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			break;
		}
	}
}
