/*
 * Shows the password-recovery screen with a name field and an email field, and closes it when the
 * cancel button is tapped.
 */
package com.privolor.plugplay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ForgetPwdActivity extends Activity implements View.OnClickListener {
	TextView mSure, mCancle;
	EditText mName, mEmail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_forgetpassword);
		initViews();
	}
	
	private void initViews(){
		mSure = (TextView) findViewById(R.id.forget_sure);
		mCancle = (TextView) findViewById(R.id.forget_cancle);
		mName = (EditText) findViewById(R.id.loginname_edit);
		mEmail= (EditText) findViewById(R.id.forgetpassword_edit);
		mSure.setOnClickListener(this);
		mCancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this handler, which dispatches on the view id; only the cancel id has
		// an action.
		switch (v.getId()) {
		case R.id.forget_cancle:
			finish();
			break;
		default:
			break;
		}
		
	}
}
