/*
 * Puts the stand-ins for the phone's stores (ContactsStore, CallLogStore, SmsStore) and for the
 * separately installed calendar, notes and tasks apps' providers into the host (Robolectric), and
 * fills them from a data file as the phone's own apps would have written them.
 */
package com.lorririo.stubs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.lorririo.provider.Calendar;
import com.lorririo.provider.FliqNotes;
import com.lorririo.provider.FliqTasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Stores {
	/** The stores that register() set up last, shut down by the next one so their databases close. */
	private static final List<Store> registered = new ArrayList<Store>();

	/** Registers the phone's stores and the calendar, notes and tasks apps' providers. */
	public static void register() {
		for (Store store : registered)
			store.shutdown();
		registered.clear();
		registered.add(Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY));
		registered.add(Robolectric.setupContentProvider(CallLogStore.class, CallLog.AUTHORITY));
		registered.add(Robolectric.setupContentProvider(SmsStore.class, "sms"));
		registered.add(Robolectric.setupContentProvider(CalendarStore.class, Calendar.AUTHORITY));
		registered.add(Robolectric.setupContentProvider(NotesStore.class, FliqNotes.AUTHORITY));
		registered.add(Robolectric.setupContentProvider(TasksStore.class, FliqTasks.AUTHORITY));
	}

	/**
	 * Inserts each row of a data file, one JSON object a line,
	 * {"uri":"content://...","values":{"column":"value",...}}, through the content resolver, not as
	 * a sync adapter. Blank lines and lines starting with # are skipped.
	 */
	public static void load(File file) throws IOException, JSONException {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		for (String line : Files.readAllLines(file.toPath())) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			JSONObject row = new JSONObject(line);
			JSONObject values = row.getJSONObject("values");
			ContentValues v = new ContentValues();
			for (Iterator<String> keys = values.keys(); keys.hasNext();) {
				String key = keys.next();
				v.put(key, values.getString(key));
			}
			cr.insert(Uri.parse(row.getString("uri")), v);
		}
	}
}
