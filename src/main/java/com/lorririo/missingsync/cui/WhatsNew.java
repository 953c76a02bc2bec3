package com.lorririo.missingsync.cui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorririo.missingsync.R;

/**
 * Shown once after each upgrade: what changed, with a way on to the full release notes.
 */
public class WhatsNew extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_whats_new);

		findViewById(R.id.view_release_notes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(WhatsNew.this, ReleaseNotes.class));
			}
		});
		findViewById(R.id.whats_new_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
