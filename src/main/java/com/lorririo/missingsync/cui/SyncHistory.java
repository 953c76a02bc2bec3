/*
 * Reads the sync log file line by line from the root of external storage and shows it. A default
 * text is shown when the file is missing, unreadable or empty.
 */
package com.lorririo.missingsync.cui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.lorririo.missingsync.R;
import com.lorririo.test.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shows the log of the last sync, which MissingSyncApp.appendLog writes at the root of external
 * storage.
 */
public class SyncHistory extends Activity {
	private static final String TAG = "SyncHistory";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_sync_history);

		TextView historyText = (TextView) findViewById(R.id.sync_history_text);
		// The file name comes from a string resource.
		File logFile = new File(Environment.getExternalStorageDirectory().getPath(),
				getText(R.string.sync_history_file_name).toString());
		StringBuilder history = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(logFile));
			String line;
			// readLine strips line endings, so each line gets a newline added back.
			while ((line = reader.readLine()) != null)
				history.append(line).append('\n');
			reader.close();
		} catch (IOException e) {
			if (Config.D) Log.d(TAG, "no sync history: " + e);
		}
		// An empty file shows the same default text as a missing one.
		if (history.length() > 0)
			historyText.setText(history);
		else
			historyText.setText(R.string.sync_history_text);
	}
}
