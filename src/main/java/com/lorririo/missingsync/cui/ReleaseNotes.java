/*
 * Shows the release notes; all of their content comes from the layout.
 */
package com.lorririo.missingsync.cui;

import android.app.Activity;
import android.os.Bundle;

import com.lorririo.missingsync.R;

/**
 * The release notes of this version.
 */
public class ReleaseNotes extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_release_notes);
	}
}
