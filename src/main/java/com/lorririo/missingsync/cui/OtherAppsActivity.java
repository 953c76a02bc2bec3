package com.lorririo.missingsync.cui;

import android.app.Activity;
import android.os.Bundle;

import com.lorririo.missingsync.R;

/**
 * The publisher's other apps, shown when no market app can open the market link.
 */
public class OtherAppsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_other_apps);
	}
}
