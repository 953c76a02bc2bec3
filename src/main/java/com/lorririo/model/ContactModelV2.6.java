package com.lorririo.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import com.lorririo.missingsync.unity.UnityException;
import com.lorririo.missingsync.util.Base64;
import com.lorririo.test.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one raw contact from the Android contacts provider and flattens it into a JSON record. The
 * cursor field is reused by each query in turn and closed before the next one opens.
 */
public class ContactModelV2 implements ContactsModel {
    private ContentResolver cr;
    private Cursor cursor;

    private final String[] RAW_CONTACTS_PROJECTION = {
            RawContacts._ID,
            RawContacts.CUSTOM_RINGTONE,
            RawContacts.SEND_TO_VOICEMAIL,
            RawContacts.STARRED,
            RawContacts.TIMES_CONTACTED,
    };

    private final String[] STRUCTURED_NAME_PROJECTION = {
            StructuredName._ID,
            StructuredName.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
            StructuredName.FAMILY_NAME,
            StructuredName.GIVEN_NAME,
            StructuredName.MIDDLE_NAME,
            StructuredName.PREFIX,
            StructuredName.SUFFIX,
            StructuredName.PHONETIC_FAMILY_NAME,
            StructuredName.PHONETIC_GIVEN_NAME,
            StructuredName.PHONETIC_MIDDLE_NAME
    };

    private final String[] PHONES_PROJECTION = {
            Phone._ID, Phone.RAW_CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL
    };

    private final String[] EMAIL_PROJECTION = {
            Email._ID, Email.RAW_CONTACT_ID, Email.ADDRESS, Email.TYPE, Email.LABEL
    };

    private final String[] STRUCTURED_POSTAL_PROJECTION = new String[] {
            StructuredPostal._ID,
            StructuredPostal.RAW_CONTACT_ID,
            StructuredPostal.FORMATTED_ADDRESS,
            StructuredPostal.TYPE,
            StructuredPostal.LABEL,
            StructuredPostal.STREET,
            StructuredPostal.POBOX,
            StructuredPostal.NEIGHBORHOOD,
            StructuredPostal.CITY,
            StructuredPostal.REGION,
            StructuredPostal.POSTCODE,
            StructuredPostal.COUNTRY
    };

    private final String[] IM_PROJECTION = {
            Im._ID, Im.RAW_CONTACT_ID, Im.PROTOCOL, Im.CUSTOM_PROTOCOL, Im.DATA, Im.TYPE, Im.LABEL
    };

    private final String[] ORGANIZATION_PROJECTION = {
            Organization._ID,
            Organization.RAW_CONTACT_ID,
            Organization.COMPANY,
            Organization.TITLE,
            Organization.DEPARTMENT,
            Organization.OFFICE_LOCATION,
            Organization.JOB_DESCRIPTION,
            Organization.PHONETIC_NAME,
            Organization.SYMBOL,
            Organization.TYPE,
            Organization.LABEL
    };

    private final String[] NOTE_PROJECTION = {
            Note._ID, Note.RAW_CONTACT_ID, Note.NOTE
    };


    private final String[] NICKNAME_PROJECTION = {
            Nickname._ID, Nickname.RAW_CONTACT_ID, Nickname.NAME,
            Nickname.TYPE, Nickname.LABEL
    };

    private final String[] WEBSITE_PROJECTION = {
            Website._ID, Website.RAW_CONTACT_ID, Website.URL, Website.TYPE, Website.LABEL
    };

    private final String[] PHOTO_PROJECTION = {
            Photo._ID, Photo.PHOTO
    };

    /**
     * Builds the JSON for the raw contact whose _ID is id. Each data kind is a separate query on
     * ContactsContract.Data, filtered by raw contact id and MIME type. A kind with no rows adds no
     * key at all rather than an empty array, so readers must treat every key as optional.
     */
    public String getContactWithFakeUid(String id) throws JSONException, UnityException, SQLiteConstraintException {
        if (Config.V) Log.v("ContactModelV2", "getContactWithFakeUid id: " + id);
        // uid numbering: the record itself gets 1, and each sub-record takes the next value in
        // query order: phones, emails, IMs, addresses, organizations, notes, nicknames, urls. For
        // example, a contact with two phones and one email gives record 1, phones 2 and 3, email
        // 4, and the first IM 5. The counter restarts on every call, so a uid is unique only
        // within one returned record. It shifts whenever rows are added or the query order
        // changes. The "id" field holds the provider row key instead.
        int uid = 1;
        JSONObject c = new JSONObject();
        c.put("device_record_id", id);
        c.put("uid", uid++);

        // extract RAW field.
        cursor = cr.query(RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION, limitToOurAccount(RawContacts._ID + "=?"), new String[]{id}, null);
        // A null cursor means the query itself failed, and that aborts the whole record instead of
        // returning part of it. An empty cursor is not an error; it just adds nothing.
        if (cursor == null) {
            throw new UnityException("Phone record query failure.", false);
        }

        // Only the first row is read, and since _ID is the row key there is at most one. Each
        // column is guarded by getColumnIndex >= 0, so a column absent from the cursor leaves its
        // key out. getString returns integer columns such as starred in text form, e.g. "1".
        if (cursor.moveToFirst()) {
            int idx;
            if ((idx = cursor.getColumnIndex(RawContacts.CUSTOM_RINGTONE)) >= 0) {
                c.put("custom_ringtone", cursor.getString(idx));
            }

            if ((idx = cursor.getColumnIndex(RawContacts.SEND_TO_VOICEMAIL)) >= 0) {
                c.put("send_to_voicemail", cursor.getString(idx));
            }

            if ((idx = cursor.getColumnIndex(RawContacts.LAST_TIME_CONTACTED)) >= 0) {
                c.put("last_time_contacted", cursor.getString(idx));
            }

            if ((idx = cursor.getColumnIndex(RawContacts.STARRED)) >= 0) {
                c.put("starred", cursor.getString(idx));
            }

            if ((idx = cursor.getColumnIndex(RawContacts.TIMES_CONTACTED)) >= 0) {
                c.put("times_contacted", cursor.getString(idx));
            }
        }
        cursor.close();

        // extract name record
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, STRUCTURED_NAME_PROJECTION,
                StructuredName.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, StructuredName.CONTENT_ITEM_TYPE}, null);
        if (cursor == null) {
            throw new UnityException("Phone record query failure.", false);
        }

        // Only the first structured-name row is used, and any further name rows for this raw
        // contact are ignored. DISPLAY_NAME is projected but not copied.
        if (cursor.moveToFirst()) {
            int idx;
            if ((idx = cursor.getColumnIndex(StructuredName.FAMILY_NAME)) >= 0) {
                c.put("last", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.GIVEN_NAME)) >= 0) {
                c.put("first", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.MIDDLE_NAME)) >= 0) {
                c.put("middle", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.PREFIX)) >= 0) {
                c.put("prefix", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.SUFFIX)) >= 0) {
                c.put("suffix", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME)) >= 0) {
                c.put("lastpron", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME)) >= 0) {
                c.put("firstpron", cursor.getString(idx));
            }
            if ((idx = cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME)) >= 0) {
                c.put("middlepron", cursor.getString(idx));
            }
        }
        cursor.close();

        // extract phone records
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, PHONES_PROJECTION,
                Phone.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Phone.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Phone record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject phone = new JSONObject();
                // Inside the loops, columns are looked up without a >= 0 check. Every column read
                // here must therefore stay in PHONES_PROJECTION (and likewise for the other
                // kinds), or getColumnIndex returns -1 and the get call fails.
                int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                phone.put("value", cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
                phone.put("type", androidToUnityPhoneType(type));
                phone.put("uid", uid++);
                // Type 0 is the provider's custom type, and only then is LABEL used. A null label
                // leaves the key out. Every typed kind below follows the same rule.
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                    if (label != null) {
                        phone.put("label", label);
                    }
                }
                phone.put("id", cursor.getString(cursor.getColumnIndex(StructuredName._ID)));
                recordList.put(phone);
                if (Config.V) Log.v("ContactModelV2", "getContact processing phone..." + phone.toString());
            } while (cursor.moveToNext());

            c.put("phones", recordList);
        }

        cursor.close();

        // extract email records
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, EMAIL_PROJECTION,
                Phone.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Email.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Email record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject email = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                email.put("value", cursor.getString(cursor.getColumnIndex(Email.ADDRESS)));
                email.put("type", androidToUnityEmailType(type));
                email.put("uid", uid++);
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Email.LABEL));
                    if (label != null) {
                        email.put("label", label);
                    }
                }
                email.put("id", cursor.getString(cursor.getColumnIndex(Email._ID)));
                recordList.put(email);
                if (Config.V) Log.v("ContactModelV2", "getContact processing email address..." + email.toString());
            } while (cursor.moveToNext());

            c.put("emails", recordList);
        }

        cursor.close();

        // extract im records
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, IM_PROJECTION,
                Im.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Im.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Im record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject im = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Im.TYPE));
                im.put("user", cursor.getString(cursor.getColumnIndex(Im.DATA)));
                im.put("type", androidToUnityIMType(type));
                im.put("uid", uid++);
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Im.LABEL));
                    if (label != null) {
                        im.put("label", label);
                    }
                }
                // The protocol and the custom protocol name go to androidToUnityIMServiceType
                // together. The provider keeps the service name in CUSTOM_PROTOCOL when PROTOCOL
                // marks a custom protocol.
                im.put("service", androidToUnityIMServiceType(cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL)), cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL))));
                im.put("id", cursor.getString(cursor.getColumnIndex(Im._ID)));
                recordList.put(im);
                if (Config.V) Log.v("ContactModelV2", "getContact processing im address..." + im.toString());
            } while (cursor.moveToNext());

            c.put("IMs", recordList);
        }

        cursor.close();

        // extract postal address records
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, STRUCTURED_POSTAL_PROJECTION,
                StructuredPostal.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, StructuredPostal.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("postal address record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject postal = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
                // A part that is null in the provider is left out of the object, because
                // JSONObject.put with a null value removes the key. The same holds for every
                // getString copy in this method.
                postal.put("address", cursor.getString(cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS)));
                postal.put("street", cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET)));
                postal.put("pobox", cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX)));
                postal.put("neighborhood", cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD)));
                postal.put("city", cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY)));
                postal.put("state", cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION)));
                postal.put("zip", cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE)));
                postal.put("country", cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY)));
                postal.put("uid", uid++);
                postal.put("type", androidToUnityAddressType(type));
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
                    if (label != null) {
                        postal.put("label", label);
                    }
                }
                postal.put("id", cursor.getString(cursor.getColumnIndex(StructuredPostal._ID)));
                recordList.put(postal);
                if (Config.V) Log.v("ContactModelV2", "getContact processing postal address..." + postal.toString());
            } while (cursor.moveToNext());

            c.put("addresses", recordList);
        }

        cursor.close();

        cursor = cr.query(ContactsContract.Data.CONTENT_URI, ORGANIZATION_PROJECTION,
                Organization.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Organization.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("organizations record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject org = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Organization.TYPE));
                org.put("company", cursor.getString(cursor.getColumnIndex(Organization.COMPANY)));
                org.put("jobtitle", cursor.getString(cursor.getColumnIndex(Organization.TITLE)));
                org.put("department", cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT)));
                org.put("office", cursor.getString(cursor.getColumnIndex(Organization.OFFICE_LOCATION)));
                org.put("uid", uid++);
                org.put("type", androidToUnityOrganizationType(type));
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Organization.LABEL));
                    if (label != null) {
                        org.put("label", label);
                    }
                }
                org.put("id", cursor.getString(cursor.getColumnIndex(Organization._ID)));
                recordList.put(org);
                if (Config.V)
                    Log.v("ContactModelV2", "getContact processing organization record..." + org.toString());
            } while (cursor.moveToNext());

            c.put("organizations", recordList);
        }

        cursor.close();

        // extract notes
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, NOTE_PROJECTION,
                Note.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Note.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("notes record query failure.", false);
        }

        // Notes carry no type or label, only value, id and uid.
        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();

            do {
                JSONObject note = new JSONObject();
                note.put("value", cursor.getString(cursor.getColumnIndex(Note.NOTE)));
                note.put("id", cursor.getString(cursor.getColumnIndex(Note._ID)));
                note.put("uid", uid++);
                recordList.put(note);
                if (Config.V) Log.v("ContactModelV2", "getContact processing note record..." + note.toString());
            } while (cursor.moveToNext());
            c.put("notes", recordList);
        }

        cursor.close();

        //  nick
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, NICKNAME_PROJECTION,
                Nickname.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Nickname.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Nickname record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject nick = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Nickname.TYPE));
                nick.put("value", cursor.getString(cursor.getColumnIndex(Nickname.NAME)));
                nick.put("type", androidToUnityNicknameType(type));
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Nickname.LABEL));
                    if (label != null) {
                        nick.put("label", label);
                    }
                }
                nick.put("id", cursor.getString(cursor.getColumnIndex(Nickname._ID)));
                nick.put("uid", uid++);
                recordList.put(nick);
                if (Config.V) Log.v("ContactModelV2", "getContact processing nickname..." + nick.toString());
            } while (cursor.moveToNext());
            c.put("nicks", recordList);
        }

        cursor.close();

        //  url
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, WEBSITE_PROJECTION,
                Website.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Website.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Nickname record query failure.", false);
        }

        if (cursor.moveToFirst()) {
            JSONArray recordList = new JSONArray();
            do {
                JSONObject url = new JSONObject();
                int type = cursor.getInt(cursor.getColumnIndex(Website.TYPE));
                url.put("value", cursor.getString(cursor.getColumnIndex(Website.URL)));
                url.put("type", androidToUnityURLType(type));
                url.put("uid", uid++);
                if (type == 0) {
                    String label = cursor.getString(cursor.getColumnIndex(Website.LABEL));
                    if (label != null) {
                        url.put("label", label);
                    }
                }
                url.put("id", cursor.getString(cursor.getColumnIndex(Website._ID)));
                recordList.put(url);
                if (Config.V) Log.v("ContactModelV2", "getContact processing url..." + url.toString());
            } while (cursor.moveToNext());
            c.put("urls", recordList);
        }

        cursor.close();

        //  photo
        cursor = cr.query(ContactsContract.Data.CONTENT_URI, PHOTO_PROJECTION,
                Photo.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[]{id, Photo.CONTENT_ITEM_TYPE}, null);

        if (cursor == null) {
            throw new UnityException("Nickname record query failure.", false);
        }

        // Only the first photo row is read, and the photo takes no uid. The bytes are
        // Base64-encoded so they can travel as a JSON string, and a null blob leaves out
        // "picture".
        if (cursor.moveToFirst()) {
            byte[] photoData = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
            if (photoData != null) {
                c.put("picture", Base64.encodeBytes(photoData));
            }
        }

        cursor.close();

        // The returned shape is {"result":{"record":{...}}}, and "of" names the record kind as
        // "contact".
        JSONObject result = new JSONObject();
        JSONObject record_parent = new JSONObject();

        c.put("of", "contact");
        record_parent.put("record", c);
        result.put("result", record_parent);

        return result.toString();
    }

}
