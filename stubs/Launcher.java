// Does the phone's part: starts the app as a phone does, by creating its launcher activity (here
// under Robolectric, with the contacts provider stand-in), lets its requests to the Roomin.ru server
// finish, builds each screen the app opens and prints it. With -Droominru.login and -Droominru.pass
// it signs in on the login screen; on the work screen it runs a sync as the sync framework would,
// through the sync service, and prints the contacts the phone then holds.
// Run: mvn test -Dtest=Launcher -Droominru.server=http://127.0.0.1:8080
package com.gardarel.roominru;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ContactsStub;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Tool.server = System.getProperty("roominru.server", "http://127.0.0.1:8080");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildContentProvider(ContactsStub.class).create(ContactsContract.AUTHORITY);
        Activity screen = show(Robolectric.buildActivity(MainActivity.class).setup().get());
        String login = System.getProperty("roominru.login");
        if (login != null && screen instanceof LoginActivity) {
            ((EditText) screen.findViewById(R.id.inputLogin)).setText(login);
            ((EditText) screen.findViewById(R.id.inputPass)).setText(System.getProperty("roominru.pass", ""));
            screen.findViewById(R.id.buttonLogin).performClick();
            screen = show(screen);
        }
        if (screen instanceof WorkActivity) {
            SyncService service = Robolectric.buildService(SyncService.class).create().get();
            service.onBind(new Intent("android.content.SyncAdapter"));
            service.syncAdapter.onPerformSync(new Account("Account Roomin.ru", "Account Roomin.ru"), Bundle.EMPTY,
                    "com.gardarel.roominru.datasync.PROVIDER", null, new SyncResult());
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = screen.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
                while (c.moveToNext()) {
                    System.out.println("Contact: " + Contact.get(screen.getContentResolver(),
                            c.getLong(c.getColumnIndex(ContactsContract.RawContacts.SYNC1))));
                }
            }
        }
    }

    // lets the app's requests finish, prints an alert it shows, and builds the screen it opens
    private static Activity show(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("Alert: " + ((TextView) alert.findViewById(android.R.id.message)).getText());
            alert.dismiss();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        return activity;
    }
}
