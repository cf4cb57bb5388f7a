/*
 * Activity that only runs the default creation steps and sets no layout, so it opens with an empty
 * window.
 */
package com.privolor.plugplay.settingactivity;

import android.app.Activity;
import android.os.Bundle;

public class SensorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
