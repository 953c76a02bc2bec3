package com.lorririo.missingsync.pairing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorririo.missingsync.R;

/**
 * Tells the user that the paired desktop could not be reached for a sync.
 */
public class DesktopNotFound extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_dnf);

		findViewById(R.id.desktop_ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
