/*
 * Runs SyncAdapter.onPerformSync through the bound SyncService against the contacts provider from
 * stubs and the test server. Before each test it registers that provider, signs in, stores the
 * hash and binds the service so its adapter exists. The tests then edit the server's data copy or
 * the phone's contacts and sync again. They check the raw contacts on the phone, the rows in the
 * local contacts table, and the sync, sync-status and sync-last variables.
 */
package com.gardarel.roominru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.ContactsStub;

public class SyncTest extends ServerTest {
    ContentResolver resolver;
    SyncService service;

    @Before
    public void signInAndBindTheSyncService() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the resolver's RawContacts and Data
        // calls to ContactsStub.
        Robolectric.buildContentProvider(ContactsStub.class).create(ContactsContract.AUTHORITY);
        resolver = app.getContentResolver();
        Tool.varSet(app, "hash", signIn());
        service = Robolectric.buildService(SyncService.class).create().get();
        // create runs onCreate, which sets syncAdapter; onBind must then hand out that adapter's
        // binder.
        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
    }

    /**
     * Calls the adapter directly on the test thread with the app's account and sync authority,
     * passing null as the provider client.
     */
    private void sync() {
        service.syncAdapter.onPerformSync(new Account("Account Roomin.ru", "Account Roomin.ru"), Bundle.EMPTY,
                "com.gardarel.roominru.datasync.PROVIDER", null, new SyncResult());
    }

    private int rawContacts() {
        try (Cursor c = resolver.query(RawContacts.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private int stored() {
        Cursor c = Tool.Sql(app, "SELECT COUNT(*) FROM `contacts`");
        // COUNT(*) always yields one row, and Sql returns its cursor already on that row, so c is
        // not null here.
        return c.getInt(0);
    }

    @Test
    public void syncAddsThenAppliesTheServersChangesAndDeletions() throws Exception {
        sync();
        // The first sync adds each server contact once, on the phone and in the local table.
        assertEquals(2, rawContacts());
        assertEquals(2, stored());
        Map<String, String> ivan = Contact.get(resolver, 101);
        assertEquals("Иван Петрович Сидоров", ivan.get("name"));
        // Numbers are stored without '+' locally and shown with one on the phone: 79001234567
        // becomes +79001234567.
        assertEquals("+79001234567", ivan.get("mob"));
        assertEquals("+74951234567", ivan.get("work"));
        assertEquals("Сделка 12\nПостоянный клиент", ivan.get("info"));
        assertEquals(Tool.server + "/user?contact=101", ivan.get("url"));
        // The adapter's own writes leave dirty at 0, so they do not look like phone edits.
        assertEquals("0", ivan.get("dirty"));
        String first = Tool.varGet(app, "sync");
        // sync holds a timestamp; the edits below are stamped one second later so the next sync
        // sees them as newer.
        assertFalse(first.isEmpty());

        long later = Long.parseLong(first) + 1;
        // Contact 101 loses its middle name and gets a new mobile. Contact 102 gets 1 in its third
        // field, which the next sync treats as a deletion.
        String text = Files.readString(data, StandardCharsets.UTF_8)
                .replace("101\t1765400000\t0\tИван\tПетрович\tСидоров\t79001234567", "101\t" + later + "\t0\tИван\t\tСидоров\t79001112233")
                .replace("102\t1765400000\t0", "102\t" + later + "\t1");
        Files.writeString(data, text, StandardCharsets.UTF_8);
        sync();
        // The deleted contact leaves both the phone and the local table.
        assertEquals(1, rawContacts());
        assertEquals(1, stored());
        ivan = Contact.get(resolver, 101);
        // An empty middle name is dropped from the display name, leaving no double space.
        assertEquals("Иван Сидоров", ivan.get("name"));
        assertEquals("+79001112233", ivan.get("mob"));
        assertEquals("79001112233", Tool.Sql(app, "SELECT `mob` FROM `contacts` WHERE `id`='101'").getString(0));
    }

    @Test
    public void phoneEditsAreRestoredAndForeignRawContactsDropped() {
        sync();
        ContentValues name = new ContentValues();
        name.put(StructuredName.GIVEN_NAME, "Ваня");
        // Edits the given name of 101's raw contact through its rid, the way a user would on the
        // phone; the provider then marks it dirty.
        resolver.update(ContactsContract.Data.CONTENT_URI, name, ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?", new String[]{Contact.get(resolver, 101).get("rid"), StructuredName.CONTENT_ITEM_TYPE});
        assertEquals("1", Contact.get(resolver, 101).get("dirty"));
        ContentValues foreign = new ContentValues();
        foreign.put(RawContacts.ACCOUNT_TYPE, "Account Roomin.ru");
        foreign.put(RawContacts.ACCOUNT_NAME, "Account Roomin.ru");
        // A raw contact in the app's account with no server id, which the next sync removes.
        resolver.insert(RawContacts.CONTENT_URI, foreign);
        assertEquals(3, rawContacts());

        sync();
        assertEquals(2, rawContacts());
        // The server's name replaces the phone edit, and dirty returns to 0.
        assertEquals("Иван Петрович Сидоров", Contact.get(resolver, 101).get("name"));
        assertEquals("0", Contact.get(resolver, 101).get("dirty"));
    }

    @Test
    public void onlyTheAppsOwnRawContactIsReadWhenThePhoneJoinsContacts() throws Exception {
        // Joins a raw contact from another account, carrying its own work number, to 102's
        // contact. After the server sets a work number for 102, Contact.get must report the
        // server's number, not the other raw contact's.
        sync();
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, "com.google");
        long other = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        ContentValues join = new ContentValues();
        join.put(RawContacts.CONTACT_ID, Contact.get(resolver, 102).get("cid"));
        resolver.update(RawContacts.CONTENT_URI, join, RawContacts._ID + " = ?", new String[]{String.valueOf(other)});
        ContentValues work = new ContentValues();
        work.put(ContactsContract.Data.RAW_CONTACT_ID, other);
        work.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        work.put(Phone.NUMBER, "+74950000000");
        work.put(Phone.TYPE, Phone.TYPE_WORK);
        resolver.insert(ContactsContract.Data.CONTENT_URI, work);

        // Stamps the change one second past the last sync so it counts as newer.
        long later = Long.parseLong(Tool.varGet(app, "sync")) + 1;
        String text = Files.readString(data, StandardCharsets.UTF_8)
                .replace("102\t1765400000\t0\tАнна\t\tКузнецова\t79007654321\t", "102\t" + later + "\t0\tАнна\t\tКузнецова\t79007654321\t74951112233");
        Files.writeString(data, text, StandardCharsets.UTF_8);
        sync();
        assertEquals("+74951112233", Contact.get(resolver, 102).get("work"));
    }

    @Test
    public void anErrorAnswerEndsTheSyncAndClearsTheRunningFlag() {
        // An unknown hash makes the server answer with an error. Nothing is added and sync-status
        // returns to 0.
        Tool.varSet(app, "hash", "forgotten");
        sync();
        assertEquals(0, rawContacts());
        assertEquals("0", Tool.varGet(app, "sync-status"));
    }

    @Test
    public void aSyncStartedUnder180SecondsAgoIsSkipped() {
        // sync-status 1 with sync-last 100 seconds ago counts as a sync still running, so the call
        // does no work.
        Tool.varSet(app, "sync", "1");
        Tool.varSet(app, "sync-status", "1");
        Tool.varSet(app, "sync-last", String.valueOf(Tool.now() - 100));
        sync();
        assertEquals(0, rawContacts());

        // At 181 seconds the running flag is older than the 180-second limit, so the sync runs,
        // adds both contacts and resets the status.
        Tool.varSet(app, "sync-last", String.valueOf(Tool.now() - 181));
        sync();
        assertEquals(2, rawContacts());
        assertEquals("0", Tool.varGet(app, "sync-status"));
    }
}
