/*
 * Checks MainActivity's startup. It replays the rows of the defer table to the server with a
 * progress label, then checks the stored hash and opens WorkActivity or LoginActivity. The first
 * test collects background tasks in a list and runs each by hand, so progress can be read between
 * requests. It also checks the account, sync settings and MainService start that follow a known
 * session. The second test covers no hash, an unknown hash with an unknown deferred path, and
 * being offline.
 */
package com.gardarel.roominru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MainActivityTest extends ServerTest {
    /**
     * Must match the authority MainActivity sets syncing up for; SyncTest passes the same string
     * to onPerformSync.
     */
    static final String AUTHORITY = "com.gardarel.roominru.datasync.PROVIDER";

    @Test
    public void launchSendsDeferredRequestsThenOpensWorkForAKnownSession() throws Exception {
        String old = signIn();
        // Two sign-ins give two sessions: old is ended through the queue, and hash stays current.
        String hash = signIn();
        Tool.varSet(app, "hash", hash);
        SQLiteDatabase db = new Tool.DBHelper(app).getWritableDatabase();
        db.execSQL("INSERT INTO `defer` (`url`,`post`) VALUES ('/api/?user=app_logout','hash=" + old + "')");
        // A row with an unknown hash still counts toward progress and is removed like the first.
        db.execSQL("INSERT INTO `defer` (`url`,`post`) VALUES ('/api/?user=app_logout','hash=unknown')");

        List<Runnable> requests = new ArrayList<>();
        // Replaces ServerTest's inline executor, so each background task waits in requests until
        // run.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView progress = activity.findViewById(R.id.loadProg);
        // Two queued rows give 50% after the first and 100% after the second, which is rows sent
        // over rows queued.
        for (String percent : new String[]{"50%", "100%"}) {
            requests.remove(0).run();
            idle();
            assertEquals(percent, progress.getText().toString());
        }
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "defer"));
        // The server answers "login" for a session that no longer exists, which shows the deferred
        // logout went out.
        assertEquals("login", call("/api/?user=app_session", "hash=" + old));
        // The next queued task checks the current hash with the server.
        requests.remove(0).run();
        idle();
        assertEquals("demo", Tool.varGet(app, "login"));
        assertEquals(".WorkActivity", nextScreen());

        Account account = AccountManager.get(app).getAccountsByType("Account Roomin.ru")[0];
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // Periodic sync every 180 seconds.
        assertEquals(180L, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);

        // The activity only asks for MainService to start. Building it here runs its onCreate,
        // which logs under MAIN_SERVICE.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(MainService.class).create();
        assertEquals("Сервис запущен", ShadowLog.getLogsForTag("MAIN_SERVICE").get(0).msg);
    }

    @Test
    public void launchOpensLoginWithoutHashForAnUnknownHashAndOffline() throws Exception {
        // With no stored hash, LoginActivity opens before any looper idle.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(".LoginActivity", nextScreen());

        // A deferred row for an unknown API path must not keep startup from reaching the hash
        // check.
        new Tool.DBHelper(app).getWritableDatabase().execSQL("INSERT INTO `defer` (`url`,`post`) VALUES ('/api/?user=app_unknown','')");
        Tool.varSet(app, "hash", "forgotten");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(".LoginActivity", nextScreen());

        Tool.varSet(app, "hash", signIn());
        // Even a valid hash leads to LoginActivity when there is no connection.
        offline();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(".LoginActivity", nextScreen());
    }
}
