/*
 * Settings menu for one camera, received as a serialized CamModel under the extra "model". Each
 * menu row opens its own settings screen through startActivityForResult with request code 1,
 * except two rows that only show a toast. When any child returns RESULT_OK, this screen finishes
 * too, so a child can close the whole settings flow. Only the Wi-Fi screen is handed the model.
 */
package com.privolor.plugplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.privolor.plugplay.bean.CamModel;
import com.privolor.plugplay.settingactivity.AlertEmailActivity;
import com.privolor.plugplay.settingactivity.AlertSettingActivity;
import com.privolor.plugplay.settingactivity.CloundActivity;
import com.privolor.plugplay.settingactivity.NASActivity;
import com.privolor.plugplay.settingactivity.SD_SettingActivity;
import com.privolor.plugplay.settingactivity.SystemActivity;
import com.privolor.plugplay.settingactivity.VideoActivity;
import com.privolor.plugplay.settingactivity.WifiActivity;

public class SettingActivity extends Activity implements View.OnClickListener{
    TextView mName,mWifi,mVideo,mClound,mNAS,mSD_card_setting,mSD_card_query,mAlertEmail,mALertSetting,mSystem,mSensor;
    CamModel mModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        // The caller must supply the "model" extra, because initViews immediately calls
        // mModel.getName(). Without it, setup fails with a NullPointerException.
        mModel = (CamModel) getIntent().getSerializableExtra("model");

        initViews();

    }

    private void initViews() {
        mName = (TextView) findViewById(R.id.setting_textName);
        // The camera name is inserted into the localized str_Config format string to title the
        // screen.
        mName.setText(String.format(getString(R.string.str_Config),mModel.getName()));
        mWifi = (TextView) findViewById(R.id.settingWifi);
        mVideo = (TextView) findViewById(R.id.settingVideo);
        mClound = (TextView) findViewById(R.id.settingClound);
        mNAS= (TextView) findViewById(R.id.settingNas);
        mSD_card_setting = (TextView) findViewById(R.id.settingSD_card);
        mSD_card_query = (TextView) findViewById(R.id.settingSD_Search);
        mAlertEmail = (TextView) findViewById(R.id.settingAlarmEmail);
        mALertSetting = (TextView) findViewById(R.id.settingAlarm);
        mSystem= (TextView) findViewById(R.id.settingSystem);
        mSensor = (TextView) findViewById(R.id.settingSensor);

        mWifi.setOnClickListener(this);
        mVideo.setOnClickListener(this);
        mClound.setOnClickListener(this);
        mNAS.setOnClickListener(this);
        mSD_card_setting.setOnClickListener(this);
        mSD_card_query.setOnClickListener(this);
        mAlertEmail.setOnClickListener(this);
        mALertSetting.setOnClickListener(this);
        mSystem.setOnClickListener(this);
        mSensor.setOnClickListener(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so RESULT_OK from any child started here closes this
        // menu as well.
        if ( resultCode == RESULT_OK) {
            finish();}
    }

    @Override
    public void onClick(View v) {
        // The intent stays null for the SD search and sensor rows, which only show a toast. The
        // check at the end then skips launching.
        Intent intent = null;
        switch (v.getId()){

            case R.id.settingWifi: {
                intent = new Intent(this, WifiActivity.class);
                // Only the Wi-Fi screen is passed the CamModel. The other settings screens start
                // with no extras.
                intent.putExtra("model", mModel);
                break;
            }
            case R.id.settingVideo:
                intent = new Intent(this, VideoActivity.class);
                break;
            case R.id.settingClound:
                intent = new Intent(this, CloundActivity.class);
                break;
            case R.id.settingNas:
                intent = new Intent(this, NASActivity.class);
                break;
            case R.id.settingSD_card:
                intent = new Intent(this, SD_SettingActivity.class);
                break;
            case R.id.settingSD_Search:
                Toast.makeText(this, R.string.str_nodata, Toast.LENGTH_SHORT).show();
                break;
            case R.id.settingAlarmEmail:
                intent = new Intent(this, AlertEmailActivity.class);
                break;
            case R.id.settingAlarm:
                intent = new Intent(this, AlertSettingActivity.class);
                break;
            case R.id.settingSystem:
                intent = new Intent(this, SystemActivity.class);
                break;
            case R.id.settingSensor:
                Toast.makeText(this, R.string.DoorContactConfig_doorContactStateNoDevice, Toast.LENGTH_SHORT).show();
                break;
        }
        // All children share request code 1, so onActivityResult treats them alike.
        if (intent!= null)
            startActivityForResult(intent, 1);
    }
}
