/*
 * NAS settings screen with two actions sharing one click listener, the activity, which dispatches
 * on view id. The sure button shows the configuration-success toast and then finishes, while the
 * return button finishes without any message.
 */
package com.privolor.plugplay.settingactivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.privolor.plugplay.R;

public class NASActivity extends Activity implements View.OnClickListener {
	TextView mSure;
	TextView mReturn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_nas_);
		mSure =(TextView)findViewById(R.id.btn_nasSure);
		mReturn=(TextView)findViewById(R.id.btn_return);
		mSure.setOnClickListener(this);
		mReturn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nasSure:
			Toast.makeText(this, R.string.str_config_success, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case R.id.btn_return:
			finish();
			break;
		}

	}

}
