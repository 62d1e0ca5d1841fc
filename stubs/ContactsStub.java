// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks: an in-memory database for just what Contact and SyncAdapter call. Raw contacts, each its
// own aggregate contact; data rows; the contacts and phones views. Writes that are not the sync
// adapter's mark the raw contact dirty, and such a delete only marks it deleted, as on a phone.
// Registered by the launcher and the tests: Robolectric.buildContentProvider(ContactsStub.class).create("com.android.contacts")
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsStub extends ContentProvider {
    private static final int RAW = 1, DATA = 2, PHONES = 3, CONTACTS = 4;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, "
                + "account_name TEXT, sync1 TEXT, sync2 TEXT, dirty INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, aggregation_mode INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, "
                + "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id FROM data "
                + "JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
        // A raw contact without a StructuredName row gets a null display_name here, whereas the
        // real provider falls back to other data such as a phone number; rows marked deleted also
        // stay in this view, while the real provider drops them from contacts.
        db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, "
                + "(SELECT replace(trim(ifnull(data2, '') || ' ' || ifnull(data5, '') || ' ' || ifnull(data3, '')), '  ', ' ') FROM data "
                + "WHERE raw_contact_id = r._id AND mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, "
                + "EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r");
        return true;
    }

    private static boolean bySyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    // a write to data rows that is not the sync adapter's makes their raw contacts dirty
    private void markDirty(Uri uri, String where, String[] args) {
        if (!bySyncAdapter(uri)) {
            db.execSQL("UPDATE raw_contacts SET dirty = 1 WHERE _id IN (SELECT raw_contact_id FROM data WHERE " + where + ")",
                    args == null ? new String[0] : args);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (matcher.match(uri)) {
            case RAW:
                return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, args, null, null, sortOrder);
            case PHONES:
                return db.query("view_data", projection, "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        + "'" + (selection == null ? "" : " AND (" + selection + ")"), args, null, null, sortOrder);
            case CONTACTS:
                return db.query("view_contacts", projection, selection, args, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        if (matcher.match(uri) == RAW) {
            id = db.insert("raw_contacts", null, values);
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
        } else {
            id = db.insert("data", null, values);
            markDirty(uri, "_id = " + id, null);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (matcher.match(uri) == RAW) {
            // A raw-contact update that is not the sync adapter's leaves dirty unchanged here,
            // unlike the real provider, which sets it.
            return db.update("raw_contacts", values, selection, args);
        }
        markDirty(uri, selection, args);
        return db.update("data", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (matcher.match(uri) != RAW) {
            markDirty(uri, selection, args);
            return db.delete("data", selection, args);
        }
        if (!bySyncAdapter(uri)) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            return db.update("raw_contacts", deleted, selection, args);
        }
        db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", args);
        return db.delete("raw_contacts", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the real provider returns the MIME type for each URI.
        return null;
    }
}
