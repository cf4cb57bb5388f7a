/*
 * SD card settings screen with three buttons that share the activity as click listener, dispatched
 * by view id. The set button shows the configuration-success toast and finishes, and the return
 * button finishes without a message. The format button alone keeps the screen open and asks first.
 */
package com.privolor.plugplay.settingactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.privolor.plugplay.R;
import com.privolor.plugplay.utils.DialogUtils;

public class SD_SettingActivity extends Activity implements View.OnClickListener {
	TextView mSure;
	TextView mReturn;
	Button mFormatSd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_sdcard);
		mSure =(TextView)findViewById(R.id.btn_setSdcard);
		mReturn=(TextView)findViewById(R.id.btn_return);
		mFormatSd=(Button)findViewById(R.id.formatSdBtn);
		mSure.setOnClickListener(this);
		mReturn.setOnClickListener(this);
		mFormatSd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_setSdcard:      //设置SD卡
			Toast.makeText(this, R.string.str_config_success, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case R.id.btn_return:
			finish();
			break;
		case R.id.formatSdBtn: // 格式SD
			// Formatting goes through a DialogUtils.delete confirmation; confirming shows the
			// format-failure message and leaves the screen open.
			DialogUtils.delete(SD_SettingActivity.this,
					R.string.str_format_sure , new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(SD_SettingActivity.this, R.string.str_format_fail, Toast.LENGTH_SHORT).show();
						}
					});
		}
	}
}
