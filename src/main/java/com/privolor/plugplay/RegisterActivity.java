/*
 * Registration form screen that binds name, password, confirmation and email inputs and two
 * buttons from the video_user_add layout. Both buttons share this activity as their click
 * listener. The return button finishes the activity.
 */
package com.privolor.plugplay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class RegisterActivity extends Activity implements View.OnClickListener {

    TextView mReturn, mSure;
    EditText mName, mPassword, mConfirmPassword, mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_user_add);
        initViews();
    }

    /**
     * The views must be looked up after setContentView in onCreate, or findViewById finds nothing
     * to bind.
     */
    private void initViews() {
        mSure = (TextView) findViewById(R.id.btn_addUser);
        mReturn = (TextView) findViewById(R.id.btn_return);
        mName = (EditText) findViewById(R.id.name_edit);
        mPassword = (EditText) findViewById(R.id.password_edit);
        mConfirmPassword = (EditText) findViewById(R.id.verifypwd_edit);
        mEmail = (EditText) findViewById(R.id.email_edit);
        mSure.setOnClickListener(this);
        mReturn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view ID. The add-user branch only breaks, so clicking it leaves
        // the screen open.
        switch (v.getId()) {
            case R.id.btn_addUser:
                break;
            case R.id.btn_return:
                finish();
                break;
        }
    }
}
