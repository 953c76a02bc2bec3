/*
 * Serves sync requests for notes and their categories, which the sync side calls groups, by
 * reading and writing the FliqNotes content provider and returning JSON strings. Changed ids come
 * from the provider's Adds, Modifies and Deletes tracking tables, which cleanAndPurge empties.
 * addNote and modifyNote first resolve the note's category name to a uuid, creating the category
 * if it is new. An IllegalArgumentException from the provider is reported as a UnityException
 * saying the notes app is not installed. All methods share one cursor field and close it before
 * returning.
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
import com.lorririo.provider.FliqNotes;
import com.lorririo.test.Config;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteModel {
    static final String TAG = "NoteModel";
    private ContentResolver cr;
    /**
     * Shared by every method; each query reassigns it, so a result must be read and closed before
     * the next query on this instance, which is why mapCategoryNameToUUID runs before the caller's
     * own provider call.
     */
    private Cursor cursor;

    public NoteModel() {
        if (Config.V) Log.v(TAG, ".init");
        cr = MissingSyncApp.cr;
    }


    /**
     * Lists the uuid of every note. No notes yield {"result":""}; notes a and b yield
     * {"result":{"id":["a","b"]}}, an array even for a single id.
     */
    public String getAllNoteIds() throws JSONException, UnityException, SQLiteConstraintException {
        try {
            cursor = cr.query(FliqNotes.Notes.CONTENT_URI, new String[] {"uuid"}, null, null, null);
        } catch (IllegalArgumentException e) {
            throw new UnityException("Fliq Notes application required, but not installed.", false);
        }

        JSONArray ids = new JSONArray();
        if (cursor != null) {
            int idCol = cursor.getColumnIndex("uuid");

            if (cursor.moveToFirst()) {
                do {
                    String noteId = cursor.getString(idCol);
                    ids.put(noteId);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        String resString;

        // The empty case returns a string instead of an object holding an empty array; all id
        // listings in this class use the same convention.
        if (ids.length() == 0) {
            resString = "{ \"result\": \"\"}";
        } else {
            if (Config.D) Log.d(TAG, "getNote all note IDs: " + ids.toString());

            JSONObject result = new JSONObject();
            JSONObject subResult = new JSONObject();
            subResult.put("id", ids);
            result.put("result", subResult);
            resString = result.toString();
        }

        return resString;
    }

    /**
     * Same shape as getAllNoteIds, but over the categories table.
     */
    public String getAllGroupIds() throws JSONException, UnityException, SQLiteConstraintException {
        try {
            cursor = cr.query(FliqNotes.Categories.CONTENT_URI, new String[] {"uuid"}, null, null, null);
        } catch (IllegalArgumentException e) {
            throw new UnityException("Fliq Notes application required, but not installed.", false);
        }

        JSONArray ids = new JSONArray();
        if (cursor != null) {
            int idCol = cursor.getColumnIndex("uuid");

            if (cursor.moveToFirst()) {
                do {
                    String noteId = cursor.getString(idCol);
                    ids.put(noteId);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        String resString;

        if (ids.length() == 0) {
            resString = "{ \"result\": \"\"}";
        } else {
            if (Config.V) Log.v(TAG, "getAllGroupIds all category IDs: " + ids.toString());

            JSONObject result = new JSONObject();
            JSONObject subResult = new JSONObject();
            subResult.put("id", ids);
            result.put("result", subResult);
            resString = result.toString();
        }

        return resString;
    }

    /**
     * Reads every uuid recorded in the Deletes tracking table; rows stay there until cleanAndPurge
     * empties it.
     */
    public String getDeletedNoteIds(String dateTimeStamp) throws JSONException, UnityException, SQLiteConstraintException {
        if (Config.V) Log.v(TAG, "getDeletedNoteIds START");

        JSONArray ids = new JSONArray();

        try {
            cursor = cr.query(FliqNotes.Deletes.CONTENT_URI, null, null, null, null);
        } catch (IllegalArgumentException e) {
            throw new UnityException("Fliq Notes application required, but not installed.", false);
        }

        if (cursor != null) {
            int idCol = cursor.getColumnIndex("uuid");

            if (cursor.moveToFirst()) {
                do {
                    String noteId = cursor.getString(idCol);
                    ids.put(noteId);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        String resString;

        if (ids.length() == 0) {
            resString = "{ \"result\": \"\"}";
        } else {
            JSONObject result = new JSONObject();
            JSONObject subResult = new JSONObject();
            subResult.put("id", ids);
            result.put("result", subResult);
            resString = result.toString();
        }

        return resString;
    }

    /**
     * Reports added and modified notes together: ids from Adds come first, then those from
     * Modifies, appended to the same array without merging, so a uuid present in both tables
     * appears twice.
     */
    public String getModifiedNoteIds(String dateTimeStamp) throws JSONException, UnityException, SQLiteConstraintException {
        if (Config.V) Log.v(TAG, "getModifiedNoteIds START");

        JSONArray ids = new JSONArray();

        try {
            cursor = cr.query(FliqNotes.Adds.CONTENT_URI, null, null, null, null);
        } catch (IllegalArgumentException e) {
            throw new UnityException("Fliq Notes application required, but not installed.", false);
        }

        if (cursor != null) {
            int idCol = cursor.getColumnIndex("uuid");

            if (cursor.moveToFirst()) {
                do {
                    String noteId = cursor.getString(idCol);
                    ids.put(noteId);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        cursor = cr.query(FliqNotes.Modifies.CONTENT_URI, null, null, null, null);

        if (cursor != null) {
            int idCol = cursor.getColumnIndex("uuid");

            if (cursor.moveToFirst()) {
                do {
                    String noteId = cursor.getString(idCol);
                    ids.put(noteId);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        String resString;

        if (ids.length() == 0) {
            resString = "{ \"result\": \"\"}";
        } else {
            JSONObject result = new JSONObject();
            JSONObject subResult = new JSONObject();
            subResult.put("id", ids);
            result.put("result", subResult);
            resString = result.toString();
        }

        return resString;
    }


    /**
     * Deletes every note row; the count is only logged and the reply is always the empty result.
     */
    public String deleteAllNotes() throws UnityException, SQLiteConstraintException {

        if (Config.V) Log.v(TAG, "deleteAllNotes START");

        int rows_deleted = 0;

        try {
            rows_deleted = cr.delete(FliqNotes.Notes.CONTENT_URI, null, null);
        } catch (IllegalArgumentException e) {
            throw new UnityException("Fliq Notes application required, but not installed.", false);
        }

        if (Config.D) Log.d(TAG, "deleteAllNotes removed " + rows_deleted + " Notes.");

        return "{ \"result\": \"\"}";
    }

    /**
     * Inserts a new note and returns {"result":{"id":uuid}}, where uuid is generated here rather
     * than taken from the inserted row's URI.
     */
    public String addNote(JSONObject note) throws JSONException, UnityException, SQLiteConstraintException {
        if (Config.V) Log.v(TAG, "addNote START: " + note.toString());

        JSONObject res = new JSONObject();
        JSONObject id = new JSONObject();
        ContentValues v = new ContentValues();

        v.clear();

        // Resolved before the insert because it may itself query and insert into categories, using
        // the shared cursor.
        String categoryUUID = mapCategoryNameToUUID(note);
        String newUUID = UUID.randomUUID().toString();

        v.put("uuid", newUUID);
        v.put("category", categoryUUID);
        // A missing summary stores an empty title, and a missing type stores "plain text"; dates
        // and body are copied as given strings or left out.
        if (note.has("summary")) v.put("title", note.getString("summary"));
        else v.put("title", "");
        if (note.has("note")) v.put("noteBody", note.getString("note"));
        if (note.has("creationDate")) v.put("creationDate", note.getString("creationDate"));
        if (note.has("modificationDate")) v.put("modificationDate", note.getString("modificationDate"));

        if (note.has("type")) v.put("type", note.getString("type"));
        else v.put("type", "plain text");

        Uri uri = null;
        try {
            uri = cr.insert(FliqNotes.Notes.CONTENT_URI, v);
        } catch (IllegalArgumentException e) {
            throw new UnityException("Fliq Notes application required, but not installed.", false);
        }

        if (uri != null)  {
            if (Config.D) Log.d(TAG, "addNote successful: " + uri.toString());
            id.put("id", newUUID);
            res.put("result", id);
            return res.toString();
        } else {
            // A null URI from the insert is treated as failure, so no id is returned.
            throw new UnityException("Note record insert failed.", false);
        }
    }

    /**
     * Rewrites the fields of the note with uuid Id and always returns the empty result, whatever
     * number of rows the update matched.
     */
    public String modifyNote(String Id, JSONObject note) throws JSONException, UnityException, SQLiteConstraintException {
        if (Config.V) Log.v(TAG, "modifyNote START: " + note.toString());

        ContentValues v = new ContentValues();

        v.clear();

        // The category is always rewritten: a note JSON without category_name moves the note to
        // the unfiled uuid "0".
        String categoryUUID = mapCategoryNameToUUID(note);

        v.put("category", categoryUUID);
        // As in addNote, a missing summary clears the title to "", but a missing type leaves the
        // stored type unchanged.
        if (note.has("summary")) v.put("title", note.getString("summary"));
        else v.put("title", "");
        if (note.has("note")) v.put("noteBody", note.getString("note"));
        if (note.has("creationDate")) v.put("creationDate", note.getString("creationDate"));
        if (note.has("modificationDate")) v.put("modificationDate", note.getString("modificationDate"));
        if (note.has("type")) v.put("type", note.getString("type"));

        try {
            cr.update(FliqNotes.Notes.CONTENT_URI, v, "uuid=?", new String[] {Id});
        } catch (IllegalArgumentException e) {
            throw new UnityException("Fliq Notes application required, but not installed.", false);
        }

        return "{ \"result\": \"\"}";
    }

    /**
     * Builds {"result":{"record":{...,"of":"note"}}} for one note, adding its category's display
     * name as category_name.
     */
    public String getNote(String Id) throws JSONException, UnityException, SQLiteConstraintException {

        if (Config.V) Log.v(TAG, "getNote id: " + Id);

        JSONObject res = new JSONObject();
        JSONObject subRes = new JSONObject();
        JSONObject note = new JSONObject();

        String categoryUUID = null;

        note.put("uuid", Id);

        try {
            cursor = cr.query(FliqNotes.Notes.CONTENT_URI, null, "uuid=?", new String[] {Id}, null);
        } catch (IllegalArgumentException e) {
            throw new UnityException("Fliq Notes application required, but not installed.", false);
        }

        try {
            // Throwing inside the try still runs the finally, so the cursor is closed before the
            // missing-note error propagates.
            if (cursor != null && cursor.moveToFirst()) {
                note.put("creationDate", cursor.getString(cursor.getColumnIndex("creationDate")));
                note.put("modificationDate", cursor.getString(cursor.getColumnIndex("modificationDate")));

                String summary = cursor.getString(cursor.getColumnIndex("title"));
                // An empty or null title is left out, mirroring addNote, which stores "" when
                // summary is absent.
                if (summary != null && summary.length() > 0) {
                    note.put("summary", summary);
                }
                note.put("note", cursor.getString(cursor.getColumnIndex("noteBody")));
                note.put("type", cursor.getString(cursor.getColumnIndex("type")));

                categoryUUID = cursor.getString(cursor.getColumnIndex("category"));

            } else {
                throw new UnityException("Note not found.", false);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // matches is a whole-string regex test, so only exactly "0" counts as unfiled; that case
        // shows the localized unfiled name instead of a table lookup.
        if (categoryUUID != null && categoryUUID.matches("0")) {
            note.put("category_name", MissingSyncApp.resources.getText(R.string.unfiled_category_name).toString());
        } else {
            cursor = cr.query(FliqNotes.Categories.CONTENT_URI, null, "uuid=?", new String[] {categoryUUID}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // If no category row has that uuid, the record is returned without a
                    // category_name key.
                    note.put("category_name", cursor.getString(cursor.getColumnIndex("category")));
                }
                cursor.close();
            } else {
                throw new UnityException("Note provider query exception", false);
            }
        }

        note.put("of", "note");
        subRes.put("record", note);
        res.put("result", subRes);

        return res.toString();
    }


    /**
     * Looks up one category by uuid and returns it as
     * {"result":{"record":{"uuid":Id,"name":...,"of":"group"}}}.
     */
    public String getGroup(String Id) throws JSONException, UnityException, SQLiteConstraintException {

        if (Config.V) Log.v(TAG, "getGroup id: " + Id);

        JSONObject res = new JSONObject();
        JSONObject subRes = new JSONObject();
        JSONObject group = new JSONObject();

        group.put("uuid", Id);

        try {
            cursor = cr.query(FliqNotes.Categories.CONTENT_URI, null, "uuid=?", new String[] {Id}, null);
        } catch (IllegalArgumentException e) {
            throw new UnityException("Fliq Notes application required, but not installed.", false);
        }

        try {
            if (cursor != null && cursor.moveToFirst()) {
                group.put("name", cursor.getString(cursor.getColumnIndex("category")));
            } else {
                throw new UnityException("Note not found.", false);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        group.put("of", "group");
        subRes.put("record", group);
        res.put("result", subRes);

        return res.toString();
    }

    /**
     * Deletes the note with uuid Id; the removed count is only logged, so an unknown Id still gets
     * the empty result.
     */
    public String deleteNote(String Id) throws JSONException, UnityException, SQLiteConstraintException {

        if (Config.V) Log.v(TAG, "deleteNote id: " + Id);

        int rows_deleted = 0;

        try {
            rows_deleted = cr.delete(FliqNotes.Notes.CONTENT_URI, "uuid=?", new String[] {Id});
        } catch (IllegalArgumentException e) {
            throw new UnityException("Fliq Notes application required, but not installed.", false);
        }

        if (Config.V) Log.v(TAG, "deleteNote removed " + rows_deleted + " notes.");

        return "{ \"result\": \"\"}";
    }


    // Clear the add, modify and delete tracking tables
    public void cleanAndPurge(String ignoreme) {
        // Empties the Adds, Modifies and Deletes tables so the next change listings start fresh. A
        // provider IllegalArgumentException is swallowed, and a failure on an earlier table skips
        // the later ones.
        if (Config.D) Log.d(TAG, "cleanAndPurge START");
        try {
            cr.delete(FliqNotes.Adds.CONTENT_URI, null, null);
            cr.delete(FliqNotes.Modifies.CONTENT_URI, null, null);
            cr.delete(FliqNotes.Deletes.CONTENT_URI, null, null);
        } catch (IllegalArgumentException e) {
            // No Fliq Notes - ignore uninstalled Notes application
        }
    }


    /**
     * Returns the category uuid for the note's category_name, creating the category when no row
     * has that name; a missing name, or the name Unfiled, gives "0".
     */
    private String mapCategoryNameToUUID(JSONObject note) throws JSONException, UnityException {
        String categoryUUID;

        if (note.has("category_name")) {
            if (Config.V) Log.v(TAG, ".processNoteCategory category: " + note.getString("category_name"));

            try {
                cursor = cr.query(FliqNotes.Categories.CONTENT_URI, null, "category=?", new String[] {note.getString("category_name")}, null);
            } catch (IllegalArgumentException e) {
                throw new UnityException("Fliq Notes application required, but not installed.", false);
            }

            if (cursor != null) {

                String catName = note.getString("category_name");

                // Checked after the name query, so the name Unfiled maps to "0" even when a
                // category row carries that name.
                if (catName.matches("Unfiled")) {
                    categoryUUID = "0";
                } else if (cursor.moveToFirst()) {
                    if (Config.V) Log.v(TAG, ".processNoteCategory category found: " + note.getString("category_name"));
                    categoryUUID = cursor.getString(cursor.getColumnIndex("uuid"));
                } else {
                    ContentValues v = new ContentValues();
                    if (Config.V) Log.v(TAG, ".processNoteCategory category insert: " + catName);

                    // The new category gets a random uuid, user order "0" and an empty color,
                    // which is replaced once the row exists.
                    categoryUUID = UUID.randomUUID().toString();
                    v.put("category", note.getString("category_name"));
                    v.put("uuid", categoryUUID);
                    v.put("userOrder", "0");
                    v.put("color", "");

                    Uri cat_uri;
                    try {
                        cat_uri = cr.insert(FliqNotes.Categories.CONTENT_URI, v);
                        if (cat_uri == null) {
                            throw new UnityException("Note category insert failed.", false);
                        }
                        // Update the default color for this category.
                        v.clear();
                        // The default color is chosen from the new row's numeric id, the last
                        // segment of the returned URI; a URI ending in /7 gives
                        // getDefaultCategoryColor(7).
                        v.put("color", FliqNotes.Categories.getDefaultCategoryColor(Integer.parseInt(cat_uri.getLastPathSegment())));
                        cr.update(cat_uri, v, null, null);
                    } catch (IllegalArgumentException e) {
                        throw new UnityException("Fliq Notes application required, but not installed.", false);
                    }
                }
                // Closed on both the found and the inserted path, before returning the uuid to
                // addNote or modifyNote.
                cursor.close();
            } else {
                throw new UnityException("Note provider query exception", false);
            }

        } else {
            if (Config.V) Log.v(TAG, "addNote NO CATEGORY TAG using unfiled UUID");
            categoryUUID = "0";
        }

        return categoryUUID;
    }
}
