/*
 * Connects a task content provider to JSON requests: listing task, group and changed IDs, reading,
 * adding, modifying and deleting tasks, and reading groups. Every method uses the shared
 * ContentResolver and overwrites one shared cursor field, so one instance serves one call at a
 * time. An IllegalArgumentException from the resolver is turned into a UnityException saying the
 * task application is not installed. Change lists come from separate add, modify and delete tables
 * that cleanAndPurge empties, so they are read before purging. Task category names pass through
 * mapCategoryNameToUUID, which uses uuid "0" for unfiled and creates missing categories.
 */
package com.lorririo.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.util.Log;

import com.lorririo.missingsync.MissingSyncApp;
import com.lorririo.missingsync.R;
import com.lorririo.missingsync.unity.UnityException;
import com.lorririo.provider.FliqTasks;
import com.lorririo.test.Config;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskModel {
	static final String TAG = "TaskModel";
	private ContentResolver cr;
	/**
	 * Reassigned by each query method; a method that starts while another still holds an open
	 * cursor replaces it.
	 */
	private Cursor cursor;

	public TaskModel() {
		if (Config.V) {
			Log.v(TAG, ".init");
		}
		cr = MissingSyncApp.cr;
	}

	/*
	 * Gets all task IDs in the content provider uses:
	 * FliqTasks.Tasks.CONTENT_URI Result: JSON: {"result":{"id":["id1",
	 * "id2",.... ]} }
	 */
	public String getAllTaskIds() throws JSONException, UnityException,
			SQLiteConstraintException {
		// Only the uuid column is requested, so each row contributes one ID string.
		String key = "uuid";

		try {
			cursor = cr.query(FliqTasks.Tasks.CONTENT_URI,
					new String[] { key }, null, null, null);

		} catch (IllegalArgumentException e) {

			// The resolver throws IllegalArgumentException for a URI no installed provider
			// answers, which is read here as the task application being absent.
			throw new UnityException(
					"Fliq Tasks application required, but not installed.", false);

		}
		JSONArray outerList = new JSONArray();

		if (cursor != null) {

			int columnId = cursor.getColumnIndex(key);

			if (cursor.moveToFirst()) {
				do {
					outerList.put(cursor.getString(columnId));
				} while (cursor.moveToNext());

			}
			cursor.close();
		}
		JSONObject result = new JSONObject();
		JSONObject IDs = new JSONObject();
		// With no IDs, a literal {"result": ""} is returned instead of an empty "id" array, and
		// the objects built just above are discarded.
		if (outerList.length() == 0)
			return "{ \"result\": \"\"}";

		if (Config.D)
			Log.d(TAG, "getTask all task IDs: " + outerList.toString());

		IDs.put("id", outerList);
		result.put("result", IDs);

		return result.toString();
	}

	/*
	 * Gets all Group IDs in the content provider uses:
	 * FliqTasks.Categories.CONTENT_URI Result: JSON: {"result":{"id":["id1",
	 * "id2",.... ]} }
	 */
	public String getAllGroupIds() throws JSONException, UnityException,
			SQLiteConstraintException {
		String key = "uuid";

		try {
			cursor = cr.query(FliqTasks.Categories.CONTENT_URI,
					new String[] { key }, null, null, null);

		} catch (IllegalArgumentException e) {

			throw new UnityException(
					"Fliq Tasks application required, but not installed.",
					false);

		}
		JSONArray outerList = new JSONArray();

		if (cursor != null) {

			int columnId = cursor.getColumnIndex(key);

			if (cursor.moveToFirst()) {
				do {
					outerList.put(cursor.getString(columnId));
				} while (cursor.moveToNext());

			}
			cursor.close();
		}
		JSONObject result = new JSONObject();
		JSONObject IDs = new JSONObject();
		if (outerList.length() == 0)
			return "{ \"result\": \"\"}";

		if (Config.V)
			Log.v(TAG, "getAllGroupIds all category IDs: " + outerList.toString());

		IDs.put("id", outerList);
		result.put("result", IDs);

		return result.toString();
	}

	/*
	 * Returns a list of record Ids that have been deleted from this provider
	 */
	public String getDeletedTaskIds(String cookie) throws JSONException,
			UnityException, SQLiteConstraintException {

		if (Config.V)
			Log.v(TAG, "getDeletedTaskIds START");
		String key = "uuid";

		JSONArray outerList = new JSONArray();

		try {
			// All columns are fetched, but only uuid is read from each row.
			cursor = cr.query(FliqTasks.Deletes.CONTENT_URI, null, null, null,
					null);

		} catch (IllegalArgumentException e) {

			throw new UnityException(
					"Fliq Tasks application required, but not installed.", false);

		}

		if (cursor != null) {

			int columnId = cursor.getColumnIndex(key);

			if (cursor.moveToFirst()) {
				do {
					outerList.put(cursor.getString(columnId));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		JSONObject result = new JSONObject();
		if (outerList.length() == 0)
			return "{ \"result\": \"\"}";
		JSONObject IDs = new JSONObject();

		IDs.put("id", outerList);
		result.put("result", IDs);
		return result.toString();
	}

	/*
	 * Returns a list of record IDs that have been modified in this provider:
	 * all of the added entries concatenated with the modified entries.
	 */
	public String getModifiedTaskIds(String cookie)
			throws JSONException, UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "getModifiedTaskIds START");
		String key = "uuid";
		JSONArray outerList = new JSONArray();

		try {
			cursor = cr
					.query(FliqTasks.Adds.CONTENT_URI, null, null, null, null);

		} catch (IllegalArgumentException e) {

			// Only this first change-table query is guarded; the modifies query below runs without
			// the catch.
			throw new UnityException(
					"Fliq Tasks application required, but not installed.",
					false);

		}

		if (cursor != null) {

			int columnId = cursor.getColumnIndex(key);

			if (cursor.moveToFirst()) {
				do {
					outerList.put(cursor.getString(columnId));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// Modified IDs are appended after the added ones, so an ID present in both tables appears
		// twice in the list.
		cursor = cr.query(FliqTasks.Modifies.CONTENT_URI, null, null, null,
				null);
		if (cursor != null) {

			int columnId = cursor.getColumnIndex(key);

			if (cursor.moveToFirst()) {
				do {
					outerList.put(cursor.getString(columnId));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		JSONObject result = new JSONObject();
		if (outerList.length() == 0)
			return "{ \"result\": \"\"}";
		JSONObject IDs = new JSONObject();

		IDs.put("id", outerList);

		result.put("result", IDs);
		return result.toString();
	}

	/*
	 * Deletes all Task records in the provider.
	 */
	public String deleteAllTasks() throws UnityException,
			SQLiteConstraintException {
		
		if (Config.V)
			Log.v(TAG, "deleteAllTasks START");

		int rows_deleted;
		try {
			// A null selection removes every task row; the count is only logged and the reply is
			// always the empty result.
			rows_deleted = cr
					.delete(FliqTasks.Tasks.CONTENT_URI, null, null);

		} catch (IllegalArgumentException e) {

			throw new UnityException(
					"Fliq Tasks application required, but not installed.", false);

		}

		if (Config.D)
			Log.d(TAG, "deleteAllTasks removed " + rows_deleted + " Tasks.");
		return "{ \"result\": \"\"}";
	}

	/*
	 * Adds a new Task to the content provider JSON Inputs:
	 * task={"category_name":"<group name>", "summary":"", "note":""}
	 */

	public String addTask(JSONObject task) throws JSONException,
			UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "addTask START: " + task.toString());

		JSONObject result = new JSONObject();
		JSONObject record = new JSONObject();
		ContentValues values = new ContentValues();

		Uri taskUri;

		values.clear();

		// Create the category if it doesn't exist in the cp already
		String categoryUUID = mapCategoryNameToUUID(task);

		// The ID is generated here and returned to the caller, rather than the row URI the
		// provider assigns.
		String newTaskUUID = UUID.randomUUID().toString();
		values.put("uuid", newTaskUUID);

		values.put("category", categoryUUID);

		if (!task.has("summary"))
			throw new UnityException("task missing required field: title");

		// JSON names map to different column names: summary to title, note to taskBody, dtend to
		// dueDate. All values are stored as strings.
		values.put("title", task.getString("summary"));

		// add additional items but not error if missing
		if (task.has("note"))
			values.put("taskBody",
					task.getString("note"));

		if (task.has("creationDate"))
			values.put("creationDate",
					task.getString("creationDate"));

		if (task.has("modificationDate"))
			values.put("modificationDate",
					task.getString("modificationDate"));

		if (task.has("completeDate"))
			values.put("completeDate",
					task.getString("completeDate"));

		if (task.has("dtend"))
			values.put("dueDate",
					task.getString("dtend"));

		if (task.has("priority"))
			values.put("priority",
					task.getString("priority"));

		if (task.has("status"))
			values.put("status",
					task.getString("status"));

		if (task.has("url"))
			values.put("url", task.getString("url"));

		try {
			taskUri = cr.insert(FliqTasks.Tasks.CONTENT_URI, values);

		} catch (IllegalArgumentException e) {

			throw new UnityException(
					"Fliq Tasks application required, but not installed.", false);

		}
		// A null URI from insert means the provider stored nothing.
		if (taskUri == null) {
			throw new UnityException("Task record insert failed.", false);
		}
		if (Config.D)
			Log.d(TAG, "addTask successful: " + taskUri.toString());
		record.put("id", newTaskUUID);
		result.put("result", record);

		return result.toString();

	}

	/*
	 * Modify an Task record in the content provider identified by its ID.
	 * JSON Inputs: task={"category_name":"<group name>", "uuid":"<unity-id>",
	 * "summary":"", "note":"", "creationDate": yyyMMddHHmmss}
	 */

	public String modifyTask(String Id, JSONObject task) throws JSONException,
			UnityException, SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "modifyTask START: " + task.toString());

		ContentValues values = new ContentValues();

		values.clear();

		// The category is always written, so a request without category_name moves an existing
		// task to unfiled ("0").
		String categoryUUID = mapCategoryNameToUUID(task);

		// The UUID itself is never changed
		values.put("category", categoryUUID);

		// Set this field if it is there
		if (task.has("summary"))
			values.put("title",
					task.getString("summary"));

		if (task.has("note"))
			values.put("taskBody",
					task.getString("note"));
		else
			values.put("taskBody", "");

		if (task.has("creationDate"))
			values.put("creationDate",
					task.getString("creationDate"));

		if (task.has("modificationDate"))
			values.put("modificationDate",
					task.getString("modificationDate"));

		if (task.has("completeDate"))
			values.put("completeDate",
					task.getString("completeDate"));

		if (task.has("dtend"))
			values.put("dueDate",
					task.getString("dtend"));

		if (task.has("priority"))
			values.put("priority",
					task.getString("priority"));

		if (task.has("status"))
			values.put("status",
					task.getString("status"));
		else
			values.put("status", "");

		if (task.has("url"))
			values.put("url", task.getString("url"));

		try {
			// The update matches on uuid and ignores the row count, so an unknown ID still returns
			// the empty success result.
			cr.update(FliqTasks.Tasks.CONTENT_URI, values, "uuid=?",
					new String[] { Id });

		} catch (IllegalArgumentException e) {

			throw new UnityException(
					"Fliq Tasks application required, but not installed.", false);

		}

		return "{ \"result\": \"\"}";
	}

	/*
	 * Querys the content provider for an Task record identified by its ID. JSON
	 * Inputs: task={"category_name":"<group name>", "uuid":"<unity-id>",
	 * "summary":"", "note":"", "creationDate": yyyMMddHHmmss}
	 */
	public String getTask(String id) throws JSONException, UnityException,
			SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "getTask id: " + id);
		JSONObject task = new JSONObject();

		task.put("uuid", id);

		try {
			cursor = cr.query(FliqTasks.Tasks.CONTENT_URI, null, "uuid=?",
					new String[] { id }, null);

		} catch (IllegalArgumentException e) {

			throw new UnityException(
					"Fliq Tasks application required, but not installed.", false);

		}

		String categoryUUID;
		try {
			// A null cursor or no matching row both end in "Task not found."; the finally block
			// closes the cursor on either path.
			if (cursor != null && cursor.moveToFirst()) {
				task.put("creationDate", cursor.getString(cursor
						.getColumnIndex("creationDate")));
				task.put("modificationDate", cursor.getString(cursor
						.getColumnIndex("modificationDate")));
				task.put("summary", cursor.getString(cursor
						.getColumnIndex("title")));
				task.put("note", cursor.getString(cursor
						.getColumnIndex("taskBody")));
				task.put("completeDate", cursor
						.getString(cursor
								.getColumnIndex("completeDate")));
				task.put("completeDate", cursor
						.getString(cursor
								.getColumnIndex("completeDate")));
				task.put("dtend", cursor.getString(cursor
						.getColumnIndex("dueDate")));
				task.put("priority", cursor
						.getString(cursor
								.getColumnIndex("priority")));
				task.put("status", cursor.getString(cursor
						.getColumnIndex("status")));
				task.put("url", cursor.getString(cursor
						.getColumnIndex("url")));
				categoryUUID = cursor.getString(cursor
						.getColumnIndex("category"));
			} else {
				throw new UnityException("Task not found.", false);
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		// String.matches uses the whole string, so only exactly "0" selects the unfiled name,
		// taken from the app's string resources. Other IDs are looked up in the categories table.
		if (categoryUUID != null && categoryUUID.matches("0")) {
			task.put("category_name", MissingSyncApp.resources
					.getText(R.string.unfiled_category_name).toString());
		} else {

			cursor = cr.query(FliqTasks.Categories.CONTENT_URI, null, "uuid=?",
					new String[] { categoryUUID }, null);

			if (cursor == null) {
				throw new UnityException("Task provider query exception", false);
			} else {
				// If the category row is gone, category_name is left out of the record rather than
				// failing.
				if (cursor.moveToFirst()) {
					task.put(
							"category_name",
							cursor.getString(cursor
									.getColumnIndex("category")));
				}
				cursor.close();
			}

		}
		JSONObject result = new JSONObject();
		JSONObject record = new JSONObject();

		// The "of" tag tells the receiver which record kind this is.
		task.put("of", "task");

		record.put("record", task);

		result.put("result", record);

		return result.toString();
	}

	/*
	 * Querys the content provider for an Group record identified by its ID.
	 */
	public String getGroup(String Id) throws JSONException, UnityException,
			SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "getGroup id: " + Id);
		JSONObject group = new JSONObject();

		group.put("uuid", Id);

		try {
			cursor = cr.query(FliqTasks.Categories.CONTENT_URI, null, "uuid=?",
					new String[] { Id }, null);

		} catch (IllegalArgumentException e) {

			throw new UnityException(
					"Fliq Tasks application required, but not installed.", false);

		}

		try {
			// Groups are category rows; their display name lives in the category column.
			if (cursor != null && cursor.moveToFirst()) {
				group.put("name", cursor.getString(cursor
						.getColumnIndex("category")));
			} else {
				throw new UnityException("Task not found.", false);
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		JSONObject result = new JSONObject();
		JSONObject record = new JSONObject();

		group.put("of", "group");

		record.put("record", group);

		result.put("result", record);

		return result.toString();
	}

	/*
	 * Delete a task record from the content provider.
	 */
	public String deleteTask(String Id) throws JSONException, UnityException,
			SQLiteConstraintException {
		if (Config.V)
			Log.v(TAG, "deleteTask id: " + Id);

		int rows_deleted;
		try {
			// Deletes by uuid; zero rows removed still yields the empty success result.
			rows_deleted = cr
					.delete(FliqTasks.Tasks.CONTENT_URI, "uuid=?", new String[] { Id });

		} catch (IllegalArgumentException e) {

			throw new UnityException(
					"Fliq Tasks application required, but not installed.", false);

		}
		
		if (Config.V)
			Log.v(TAG, "deleteTask removed " + rows_deleted + " tasks.");
		return "{ \"result\": \"\"}";
	}

	/*
	 * Delete all items from the add modify delete controls
	 */
	public void cleanAndPurge(String cookie) {
		if (Config.D)
			Log.d(TAG, "cleanAndPurge START");

		// Clear out all add, modify and delete records
		try {
			// The three tables are cleared in order. An IllegalArgumentException ends the method
			// silently, leaving any tables after the failing one untouched.
			cr.delete(FliqTasks.Adds.CONTENT_URI, null, null);
			cr.delete(FliqTasks.Modifies.CONTENT_URI, null, null);
			cr.delete(FliqTasks.Deletes.CONTENT_URI, null, null);

		} catch (IllegalArgumentException e) {
			return;
		}
		return;
	}

	/*
	 * Utilities
	 */

	/*
	 * Looks at the task JSON object provided and converts the category_name tag
	 * to UUID that can be stored in the tasks database.
	 */
	private String mapCategoryNameToUUID(JSONObject task)
			throws JSONException, UnityException {

		// Returns the uuid to store in a task's category column: "0" when category_name is absent
		// or is exactly "Unfiled", the existing row's uuid when the name is found, otherwise the
		// uuid of a newly inserted category.
		String categoryUUID;

		if (task.has("category_name")) {
			if (Config.V)
				Log.v(TAG, ".processTaskCategory category: "
						+ task.getString("category_name"));

			// Find the category in the content provider
			try {
				// The lookup runs even for "Unfiled", so a provider failure is reported before the
				// special case is checked.
				cursor = cr.query(FliqTasks.Categories.CONTENT_URI, null,
						"category=?",
						new String[] { task.getString("category_name") }, null);

			} catch (IllegalArgumentException e) {

				throw new UnityException(
						"Fliq Tasks application required, but not installed.",
						false);

			}

			if (cursor == null) {
				throw new UnityException("Task provider query exception", false);
			}

			// Handle the special case of the unfiled category, which is not in
			// the content provider and uses the fixed uuid "0"
			String taskCategory = task.getString("category_name");
			// The match is whole-string and case-sensitive, so "unfiled" would be looked up or
			// created as an ordinary category.
			if (taskCategory.matches("Unfiled")) {
				categoryUUID = "0";
			} else {

				if (cursor.moveToFirst()) {
					if (Config.V)
						Log.v(TAG, ".processTaskCategory category found: "
								+ task.getString("category_name"));
					categoryUUID = cursor.getString(cursor
							.getColumnIndex("uuid"));
				} else {
					ContentValues values = new ContentValues();
					if (Config.V)
						Log.v(TAG, ".processTaskCategory category insert: "
								+ taskCategory);
					// The new category gets a random uuid, userOrder "0" and an empty color. The
					// color is filled in after the insert because the default is computed from the
					// new row number, the last segment of the returned URI.
					categoryUUID = UUID.randomUUID().toString();
					values.put("category",
							task.getString("category_name"));
					values.put("uuid", categoryUUID);
					values.put("userOrder", "0");
					values.put("color", "");
					Uri newCategoryUri;

					try {
						newCategoryUri = cr.insert(
								FliqTasks.Categories.CONTENT_URI, values);
						if (newCategoryUri == null) {
							throw new UnityException(
									"Task category insert failed.", false);
						}

						values.clear();
						// Integer.parseInt throws NumberFormatException if the returned URI does
						// not end in a numeric row id.
						values.put(
								"color",
								FliqTasks.Categories
										.getDefaultCategoryColor(Integer
												.parseInt(newCategoryUri
														.getLastPathSegment())));
						cr.update(newCategoryUri, values, null, null);
					} catch (IllegalArgumentException e) {

						throw new UnityException(
								"Fliq Tasks application required, but not installed.",
								false);

					}
				}
			}
			// The cursor is closed here on the normal paths; the exceptions thrown above leave
			// before reaching it.
			cursor.close();
		} else { // no category name provided so mark it as unfiled
			if (Config.V)
				Log.v(TAG, "addTask NO CATEGORY TAG using unfiled UUID");
			categoryUUID = "0";
		}

		return categoryUUID;
	}

}
