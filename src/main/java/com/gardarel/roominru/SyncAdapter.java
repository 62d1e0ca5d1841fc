/*
 * Periodic contact sync. It fetches changes since the last stored server date and applies them to
 * device contacts of the "Account Roomin.ru" account type. It mirrors each change into the local
 * `contacts` table, then restores or removes contacts that were edited on the device.
 * onPerformSync runs the request and its handler directly on the sync thread. onPostExecute guards
 * against overlapping runs through the stored "sync-status" and "sync-last" values.
 * reqAnswerContacts does the work and clears "sync-status" at the end. The stored "sync" value is
 * both the date sent to the server and, when empty, the marker of a first sync.
 */
package com.gardarel.roominru;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    ContentResolver contentResolver;
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
    }
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        contentResolver = context.getContentResolver();
    }
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        String hash = Tool.varGet(getContext(), "hash");
        // An empty hash means no session, so nothing is sent and the sync ends with no changes.
        if (!Objects.equals(hash, "")) {
            // The date sent is the stored "sync" value, which is empty on the first sync.
            SendRequestContacts sr = new SendRequestContacts();
            // on the sync thread: the sync ends when the contacts are done
            sr.onPostExecute(sr.doInBackground("/api/?booking=contacts_sync", "hash=" + hash + "&date=" + Tool.varGet(getContext(), "sync")));
        }
    }
    /**
     * If the HTTP call fails, the exception message takes the place of a response and goes through
     * the same JSON check as a real reply.
     */
    private class SendRequestContacts extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {
                return Tool.HttpSend(params);
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                long now = Tool.now();
                String tp = Tool.varGet(getContext(), "sync-last");
                long last = tp.equals("") ? 0L : Long.parseLong(tp);
                // The running flag is honoured only when a previous sync date exists and the last
                // start is no more than 180 before now. For example, with last 1000, now 1100 is
                // skipped (920 ≤ 1000) while now 1200 runs (1020 > 1000). A flag left at "1" for
                // longer than that is ignored. The request has already been sent by this point in
                // either case.
                String tx = Tool.varGet(getContext(), "sync");
                // another sync is marked running and started less than 180 s ago
                if (Objects.equals(Tool.varGet(getContext(), "sync-status"), "1") && (!tx.equals("")) && (now - 180 <= last)) {
                    Log.i("BSS", "Обновление уже выполняется");
                } else {
                    // The run is marked as started before processing, so a sync that starts in the
                    // meantime hits the guard above.
                    Tool.varSet(getContext(), "sync-last", Objects.toString(now));
                    Tool.varSet(getContext(), "sync-status", "1");
                    reqAnswerContacts(contentResolver, result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSONException clears the running flag so that the next sync is not blocked.
                // This includes a non-ok reply that has no "data" array.
                Tool.varSet(getContext(), "sync-status", "0");
            }
        }
    }
    private void reqAnswerContacts(ContentResolver contentResolver, String body) throws JSONException {
        if (Tool.isValidJson(body)) {
            JSONObject json =  new JSONObject(body);
            String st = json.get("status").toString();
            // "user" is read as a string holding an integer. It becomes the SYNC2 value that ties
            // device contacts to this user. "data" is read before the status check, so a reply
            // without it fails here.
            int user = Integer.parseInt((String) json.get("user"));
            JSONArray dt = json.getJSONArray("data");
            if ("ok".equals(st)) {
                boolean first = Objects.equals(Tool.varGet(getContext(), "sync"), "");
                Map<Long, Long> ids = new HashMap<Long,Long>();
                // On the first sync, every device contact of this account type and user is marked
                // dirty, so the dirty pass at the end also visits each of them. ids maps each
                // contact's SYNC1 server id to its CONTACT_ID, which lets the loop below handle
                // known contacts without a check call.
                if (first) {
                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    ops.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                            .withSelection(
                                    ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " +
                                            ContactsContract.RawContacts.SYNC2 + " = ?",
                                    new String[]{
                                        "Account Roomin.ru",
                                        String.valueOf(user)
                                    }
                            )
                            .withValue(ContactsContract.RawContacts.DIRTY, 1)
                            .build()
                    );
                    try {
                        contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    Cursor dc = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null,
                            ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.SYNC2 + " = ?",
                            new String[]{"Account Roomin.ru", String.valueOf(user)}, null);
                    if (dc != null) {
                        if (dc.getCount() > 0) {
                            while (dc.moveToNext()) {
                                // When two raw contacts share a SYNC1 value, the one read later
                                // overwrites the earlier map entry.
                                ids.put(dc.getLong(dc.getColumnIndex(ContactsContract.RawContacts.SYNC1)), dc.getLong(dc.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)));
                            }
                            dc.close();
                        }
                    }
                }
                if (dt.length() > 0) {
                    for (int i = 0; i < dt.length(); i++) {
                        long add = 0;
                        long upd = 0;
                        JSONObject p = dt.getJSONObject(i);
                        Log.i("BSS", p.toString());
                        long id = p.getInt("id");
                        // An entry that has a "del" key removes the contact from the device and
                        // from the local table, whatever the key's value.
                        if (p.has("del")) {
                            Contact.delbyid(contentResolver, id);
                            Tool.Sql(getContext(), "DELETE FROM `contacts` WHERE `id`='" + id + "'");
                        } else {
                            // On the first sync, a known server id whose CONTACT_ID is 0 is
                            // deleted and added again, and any other known id is updated in place.
                            // Otherwise Contact.check decides: 0 adds, 1 deletes and then adds, 2
                            // updates, and any other result changes nothing.
                            if (first && (ids.get(id)!=null)) {
                                if (ids.get(id) ==0L) {
                                    Contact.delbyid(contentResolver, id);
                                    add = Contact.add(contentResolver, user, p);
                                } else {
                                    upd = Contact.update(contentResolver, user, p, id);
                                }
                            } else {
                                int chk = Contact.check(contentResolver, id);
                                if (chk == 0) {
                                    add = Contact.add(contentResolver, user, p);
                                } else if (chk == 1) {
                                    Contact.delbyid(contentResolver, id);
                                    add = Contact.add(contentResolver, user, p);
                                } else if (chk == 2) {
                                    upd = Contact.update(contentResolver, user, p, id);
                                }
                            }
                            // add and upd stay 0 unless a Contact call returned a non-zero value,
                            // which is then stored as `rid`. Single quotes are doubled so the text
                            // fits inside SQL string literals; for example, O'Neil becomes
                            // O''Neil.
                            if (add != 0) {
                                Tool.Sql(getContext(), "INSERT INTO `contacts` (`id`,`rid`,`user`,`fname`,`mname`,`lname`,`mob`,`work`,`deal`,`info`) " +
                                        "VALUES ('" + id + "','" + add + "','" + user + "','" + p.getString("fname").replace("'", "''") + "','" +
                                        p.getString("mname").replace("'", "''") + "','" + p.getString("lname").replace("'", "''") + "','" +
                                        p.getString("mob").replace("'", "''") + "','" + p.getString("work").replace("'", "''") + "','" + p.getString("deal").replace("'", "''") + "','" +
                                        p.getString("info").replace("'", "''") + "')"
                                );
                            }
                            if (upd != 0) {
                                Tool.Sql(getContext(), "UPDATE `contacts` SET `rid` = '" + upd + "'," +
                                        "`fname` = '" + p.getString("fname").replace("'", "''") + "'," +
                                        "`mname` = '" + p.getString("mname").replace("'", "''") + "'," +
                                        "`lname` = '" + p.getString("lname").replace("'", "''") + "'," +
                                        "`mob`  = '" + p.getString("mob").replace("'", "''") + "'," +
                                        "`work` = '" + p.getString("work").replace("'", "''") + "'," +
                                        "`deal` = '" + p.getString("deal").replace("'", "''") + "'," +
                                        "`info` = '" + p.getString("info").replace("'", "''") + "'" +
                                        " WHERE `id`='" + id + "'");
                            }
                        }
                        // The stored date moves forward after every entry, deletions included, so
                        // a run that stops midway resumes from the last entry it handled. Setting
                        // it also makes later syncs non-first.
                        Tool.varSet(getContext(), "sync", p.get("date").toString());
                    }
                }
                // Dirty raw contacts of this account type are treated as edited on the device,
                // whichever user they belong to.
                Cursor cursor = getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null,
                        ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.DIRTY + " = 1",
                        new String[]{"Account Roomin.ru"}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            // A row lacking SYNC1 or SYNC2 was not created by this sync, so it is
                            // removed by its raw id.
                            if ((cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.SYNC1)) == null) || (cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.SYNC2)) == null)) {
                                Contact.delbyraw(contentResolver, cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID)));
                                continue;
                            }
                            long did = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.SYNC1));
                            int dus = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.SYNC2));
                            // Contacts of other users are left untouched and stay dirty.
                            if (dus == user) {
                                Cursor res = Tool.Sql(getContext(), "SELECT `rid`,`fname`,`mname`,`lname`,`mob`,`work`,`deal`,`info` FROM `contacts` WHERE `id`='" + did + "' AND `user`='" + dus + "'");
                                // A null result is taken to mean there is no stored copy, and the
                                // contact is deleted. Otherwise the stored fields are rebuilt into
                                // the same JSON shape as a server entry so that Contact.update can
                                // rewrite the device contact. If that call returns a different
                                // value, `rid` is updated to match it.
                                if (res != null) {
                                    // locally edited contact: restore it from the stored copy
                                    JSONObject bk = new JSONObject();
                                    bk.put("id", Objects.toString(did));
                                    bk.put("fname", res.getString(res.getColumnIndex("fname")));
                                    bk.put("mname", res.getString(res.getColumnIndex("mname")));
                                    bk.put("lname", res.getString(res.getColumnIndex("lname")));
                                    bk.put("mob", res.getString(res.getColumnIndex("mob")));
                                    bk.put("work", res.getString(res.getColumnIndex("work")));
                                    bk.put("deal", res.getString(res.getColumnIndex("deal")));
                                    bk.put("info", res.getString(res.getColumnIndex("info")));
                                    long dpd = Contact.update(contentResolver, user, bk, did);
                                    if (res.getLong(res.getColumnIndex("rid")) != dpd) {
                                        Tool.Sql(getContext(), "UPDATE `contacts` SET `rid` = '" + dpd + "' WHERE `id`='" + did + "'");
                                    }
                                    Log.i("BSS", bk.toString());
                                    Log.i("BSS", Contact.get(getContext().getContentResolver(), did).toString());
                                } else {
                                    Contact.delbyid(contentResolver, did);
                                }
                            }
                        }
                        cursor.close();
                    }
                }
                // After a successful reply, the stored date becomes the reply's top-level date,
                // replacing the last per-entry date.
                Tool.varSet(getContext(), "sync-last", Objects.toString(Tool.now()));
                Tool.varSet(getContext(), "sync", json.get("date").toString());
            }
        }
        // Reached for every reply, valid or not, so the running flag is cleared after each
        // processed run.
        Tool.varSet(getContext(), "sync-last", Objects.toString(Tool.now()));
        Tool.varSet(getContext(), "sync-status", "0");
    }
}
