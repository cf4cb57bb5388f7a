/*
 * Email alarm settings screen whose views all share the activity as click listener, dispatched by
 * view id. The mail alarm button shows the configuration-success toast and closes the screen, the
 * return button closes it without a message, and the testBtn id shows the test-mail toast and
 * keeps the screen open.
 */
package com.privolor.plugplay.settingactivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.privolor.plugplay.R;

public class AlertEmailActivity extends Activity implements View.OnClickListener {
        TextView mSure;
        TextView mReturn ;
        TextView mbtnEmail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_mail_alarm);
		mSure =(TextView)findViewById(R.id.btn_mailAlarm);
		mReturn =(TextView)findViewById(R.id.btn_return);
		mbtnEmail =(TextView)findViewById(R.id.btn_mailAlarm);
		mSure.setOnClickListener(this);
		mReturn.setOnClickListener(this);
		mbtnEmail.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_mailAlarm:
			Toast.makeText(this, R.string.str_config_success, Toast.LENGTH_SHORT).show();    //配置成功
			finish();
			break;
		case R.id.btn_return:
			finish();
			break;
		case R.id.testBtn:
			Toast.makeText(this, R.string.str_send_testmail_, Toast.LENGTH_SHORT).show();
			break;
		}
	}

}
