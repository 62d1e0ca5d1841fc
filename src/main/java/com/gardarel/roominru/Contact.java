/*
 * Writes contacts received as JSON objects into the Android contacts provider under one fixed
 * account, and reads them back. Each raw contact stores the external contact id in SYNC1 and the
 * user number in SYNC2, and check, get, delbyid and update all find a contact again by that SYNC1
 * value. add builds one batch that inserts the raw contact together with its name, phone, note and
 * website rows. update first calls get to read the stored values, then either recreates a deleted
 * contact through delbyid and add, or sends only the insert, update and delete operations that are
 * needed. Both add and update finish by calling dirty to reset the raw contact's DIRTY flag.
 */
package com.gardarel.roominru;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; every method receives the ContentResolver to use, so no state is kept
 * between calls.
 */
public class Contact {
    /**
     * Returns the new raw contact id, or 0 when the first, middle and last names are all empty or
     * when the batch fails. getString throws JSONException on a missing key, so "fname", "mname"
     * and "lname" must always be present, and "id", "mob", "work", "deal" and "info" must be
     * present once the name is non-empty; an empty value only skips its row.
     */
    public static long add(ContentResolver resolver, int user, JSONObject contact) throws JSONException {
        String fname = contact.getString("fname");
        String mname = contact.getString("mname");
        String lname = contact.getString("lname");
        long rid = 0;
        // The joined string is empty only when all three parts are empty: "", "" and "" write
        // nothing, while a single non-empty part such as lname "X" is enough to go on.
        if (!Objects.equals(fname + mname + lname, "")) {
            ArrayList <ContentProviderOperation> ops = new ArrayList<>();
            // indx is 0 because the list is still empty; each data row below uses it as a back
            // reference, so the provider fills that row's RAW_CONTACT_ID with the id produced by
            // this first insert when the batch runs.
            int indx = ops.size();
            // Account type and name are the same fixed string that check and get filter on; SYNC1
            // keeps the external id used for every later lookup, and SYNC2 keeps the user number.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "Account Roomin.ru")
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Account Roomin.ru")
                    .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                    .withValue(ContactsContract.RawContacts.SYNC1, contact.getString("id"))
                    .withValue(ContactsContract.RawContacts.SYNC2, user)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, indx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getString("fname"))
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.getString("mname"))
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getString("lname"))
                    .build());
            // A phone row is added only for a non-empty value, and the number is stored with a "+"
            // in front, so "123" becomes "+123"; update compares against this prefixed form.
            if (!contact.getString("mob").equals("")) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, indx)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + contact.getString("mob"))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());
            }
            if (!contact.getString("work").equals("")) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, indx)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + contact.getString("work"))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        .build());
            }
            // This concatenation is used only to test for emptiness. The note text adds a newline
            // only when both parts are non-empty: deal "A" and info "B" give "A\nB", while deal ""
            // and info "B" give "B".
            String info = contact.getString("deal") + contact.getString("info");
            if (!Objects.equals(info, "")) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, indx)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Note.NOTE,
                                contact.getString("deal") + (!contact.getString("deal").equals("") && !contact.getString("info").equals("") ? "\n" : "") + contact.getString("info"))
                        .build());
            }
            // The website row is always added, built from the Tool.server prefix and the external
            // id.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, indx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, Tool.server + "/user?contact=" + contact.getString("id"))
                    .build());
            try {
                // results[0] belongs to the first operation, the raw contact insert, so the
                // trailing id of its URI is the new raw contact id.
                ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                rid = ContentUris.parseId(results[0].uri);
                // Runs after the batch so that the row just inserted is left with DIRTY set to 0.
                dirty(resolver, rid);
            } catch (OperationApplicationException | RemoteException e) {
                // Failures are only printed; rid stays 0, so the caller gets the same result as
                // for an empty name.
                e.printStackTrace();
            }
        }
        return rid;
    }

    /**
     * ancid is the external id matched against SYNC1. Returns the raw contact id that now holds
     * the contact, or 0 for an empty name. Unlike add, a failing batch is rethrown here as a
     * RuntimeException.
     */
    public static long update(ContentResolver resolver, int user, JSONObject contact, long ancid) throws JSONException {
        long rid = 0;
        if (!Objects.equals(contact.getString("fname") + contact.getString("mname") + contact.getString("lname"), "")) {
            // con holds the stored values under the keys "rid", "del", "mob", "work", "info" and
            // "url"; each key whose row is absent is left out, and the null checks below depend on
            // that.
            Map<String, String> con = get(resolver, ancid);
            // DELETED equal to "1" means the provider has only flagged the raw contact. delbyid
            // removes it for real, and add recreates it, so the id returned is the new one.
            if (Objects.equals(con.get("del"), "1")) {
                delbyid(resolver, ancid);
                rid = add(resolver, user, contact);
            } else {
                // The raw contact id as text is used in every selection below and is parsed into
                // the return value at the end.
                String id = con.get("rid");
                String where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // The name row is rewritten on every call, with no comparison against the stored
                // name.
                ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(where, new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getString("fname"))
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.getString("mname"))
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getString("lname"))
                        .build());
                // Each phone type follows the same rule. Empty input with a stored number deletes
                // the row, a different input updates it, input with no stored number inserts a
                // row, and an equal value adds no operation.
                String mob = contact.getString("mob");
                if (mob.equals("")) {
                    if (con.get("mob") != null) {
                        where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.DATA2 + " = ?";
                        // For phone rows DATA2 is the Phone.TYPE column, so selecting TYPE_MOBILE
                        // touches only the mobile number row of this raw contact.
                        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(where, new String[]{String.valueOf(id), String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)})
                                .build());
                    }
                } else {
                    if (con.get("mob") != null) {
                        // The "+" is added before comparing because stored numbers carry the
                        // prefix that add and the inserts write.
                        if (!Objects.equals(con.get("mob"), "+" + contact.getString("mob"))) {
                            where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.DATA2 + " = ?";
                            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(where, new String[]{String.valueOf(id), String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)})
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + contact.getString("mob"))
                                    .build());
                        }
                    } else {
                        // The raw contact already exists, so the insert sets RAW_CONTACT_ID to the
                        // known id directly instead of using a back reference.
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + contact.getString("mob"))
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                .build());
                    }
                }
                // The work number goes through the same delete, update or insert rule as the
                // mobile number, selected by TYPE_WORK.
                String work = contact.getString("work");
                if (work.equals("")) {
                    if (con.get("work") != null) {
                        where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.DATA2 + " = ?";
                        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(where, new String[]{String.valueOf(id), String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK)})
                                .build());
                    }
                } else {
                    if (con.get("work") != null) {
                        if (!Objects.equals(con.get("work"), "+" + contact.getString("work"))) {
                            where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.DATA2 + " = ?";
                            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(where, new String[]{String.valueOf(id), String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK)})
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + contact.getString("work"))
                                    .build());
                        }
                    } else {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + contact.getString("work"))
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                                .build());
                    }
                }
                // Here a newline follows deal whenever deal is non-empty: deal "A" with info "B"
                // gives "A\nB". The result is compared with the stored note, so an unchanged note
                // adds no operation.
                String info = (!contact.getString("deal").equals("") ? contact.getString("deal") + "\n" : "") + contact.getString("info");
                // The note row is deleted only when both deal and info are empty and a note is
                // stored.
                if (info.equals("")) {
                    if (con.get("info") != null) {
                        where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(where, new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})
                                .build());
                    }
                } else {
                    if (con.get("info") != null) {
                        if (!Objects.equals(con.get("info"), info)) {
                            where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(where, new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})
                                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, info)
                                    .build());
                        }
                    } else {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, info)
                                .build());
                    }
                }
                // The URL is built from ancid. It is updated only when the stored URL differs, and
                // inserted when none is stored.
                String url = Tool.server + "/user?contact=" + ancid;
                if (con.get("url") != null) {
                    if (!Objects.equals(con.get("url"), url)) {
                        where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(where, new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE})
                                .withValue(ContactsContract.CommonDataKinds.Website.URL, url)
                                .build());
                    }
                } else {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Website.URL, url)
                            .build());
                }
                try {
                    // All the collected operations are applied in one batch. Only on success is
                    // the id parsed for the return value and the DIRTY flag reset.
                    resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                    rid = Long.parseLong(id);
                    dirty(resolver, rid);
                } catch (OperationApplicationException | RemoteException e) {
                    // Unlike add, the failure propagates and ends the call without a return value.
                    throw new RuntimeException(e);
                }
            }
        }
        return rid;
    }

    /**
     * Removes the raw contact whose _ID is rid. The CALLER_IS_SYNCADAPTER parameter makes the
     * provider delete the row outright instead of only setting DELETED.
     */
    public static void delbyraw (ContentResolver resolver, long rid) {
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                ContactsContract.RawContacts._ID + " = ?",
                new String[]{String.valueOf(rid)});
    }

    /**
     * Same deletion as delbyraw, but it matches on SYNC1 alone, so every raw contact carrying that
     * external id is removed.
     */
    public static void delbyid (ContentResolver resolver, long ancid) {
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                ContactsContract.RawContacts.SYNC1 + " = ?",
                new String[]{String.valueOf(ancid)});
    }

    // 0 - no raw contact, 1 - raw contact exists, 2 - raw contact is linked to a contact
    public static int check(ContentResolver resolver, long ancid) {
        // Only the first matching row is inspected. r becomes 1 when any row exists and 2 when
        // that row's CONTACT_ID is non-zero, so several rows with the same id still give at most
        // 2.
        int r = 0;
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.SYNC1 + " = ?", new String[]{"Account Roomin.ru", String.valueOf(ancid)}, null);
        if (cursor != null && (cursor.getCount() > 0)) {
            r++;
            cursor.moveToFirst();
            int cid = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
            if (cid != 0) {r++;}
        }
        if (cursor != null) {
            cursor.close();
        }
        return r;
    }
    /**
     * add and update call this after their batch, so the raw contact they just wrote ends with
     * DIRTY 0. Errors are only printed.
     */
    public static void dirty(ContentResolver resolver, long rid) {
        ArrayList <ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rid)})
                .withValue(ContactsContract.RawContacts.DIRTY, 0)
                .build());
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the stored fields for the raw contact whose account type is the app's and whose
     * SYNC1 equals ancid, under "cid", "id", "rid", "del" and "dirty". When that raw contact is
     * linked to an aggregate contact, "name", "mob", "work", "info" and "url" are added as well.
     * The map is empty when nothing matches.
     */
    public static Map<String, String> get(ContentResolver resolver, long ancid) {
        Map<String, String> dt = new HashMap<>();
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.SYNC1 + " = ?", new String[]{"Account Roomin.ru", String.valueOf(ancid)}, null);
        if (cursor != null && (cursor.getCount() > 0)) {
            Map<String, String> tm = new HashMap<>();
            // tm maps Phone.TYPE values, as strings, to map keys, so only mobile and work numbers
            // are read and other phone types are skipped.
            tm.put(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), "mob");
            tm.put(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK), "work");
            // When several raw contacts match, each pass overwrites the same keys, so the last row
            // wins.
            while(cursor.moveToNext()) {
                String cid = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                dt.put("cid",cid);
                dt.put("id",cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.SYNC1)));
                dt.put("rid",cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID)));
                dt.put("del",cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.DELETED)));
                dt.put("dirty",cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.DIRTY)));
                // The follow-up queries run only for a raw contact that has a CONTACT_ID.
                if (cid != null) {
                    Cursor cc = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", new String[]{cid}, null);
                    if (cc != null && (cc.getCount() > 0)) {
                        cc.moveToFirst();
                        dt.put("name", cc.getString(cc.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                        // Phones are read only when the aggregate contact reports
                        // HAS_PHONE_NUMBER. The query filters by this raw contact's id, so numbers
                        // from other raw contacts joined into the same contact are not picked up.
                        if (cc.getInt(cc.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                            Cursor cp = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?", new String[]{dt.get("rid")}, null);
                            while (cp.moveToNext()) {
                                String t = cp.getString(cp.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                // With several numbers of the same type, the last one read is
                                // kept.
                                if (tm.get(t) != null) {dt.put(tm.get(t), cp.getString(cp.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));}
                            }
                            cp.close();
                        }
                        Cursor cn = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{dt.get("rid"), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null);
                        // Only the first note row is read.
                        if (cn.moveToFirst()) {dt.put("info", cn.getString(cn.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)));}
                        cn.close();
                        Cursor cu = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{dt.get("rid"), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}, null);
                        // Only the first website row is read.
                        if (cu.moveToFirst()) {dt.put("url", cu.getString(cu.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)));}
                        cu.close();
                    }
                    // cc is closed here and not inside the block, because it can be non-null yet
                    // have no rows.
                    if (cc != null) {cc.close();}
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return dt;
    }
}
