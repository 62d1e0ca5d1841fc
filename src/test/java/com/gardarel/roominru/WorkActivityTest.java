/*
 * Tests WorkActivity: bottom navigation between HomeFragment and ProfileFragment, the contacts
 * permission request and its warning, and sign-out from the profile. openProfile selects the
 * profile tab and drains the looper so the fragment's views exist. logout clicks the logout button
 * and then one button of the confirmation dialog. In these tests the negative button signs out and
 * the positive one just closes the dialog.
 */
package com.gardarel.roominru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WorkActivityTest extends ServerTest {
    private WorkActivity openProfile(WorkActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.profile_id);
        // The fragment transaction commits through the main looper, so idle is needed before the
        // profile views can be found.
        idle();
        return activity;
    }

    private void logout(WorkActivity activity, int button) {
        activity.findViewById(R.id.buttonLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void bottomNavigationSwapsHomeAndProfile() {
        Tool.varSet(app, "login", "demo");
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        // HomeFragment is the starting fragment in frame_layout.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof HomeFragment);
        openProfile(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ProfileFragment);
        // userName shows the login variable stored before launch.
        assertEquals("demo", ((TextView) activity.findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void contactsPermissionIsAskedAndWarningHidesOnceGranted() {
        // The flag is static and can still be true from an earlier test in the same JVM, so it is
        // reset first.
        Tool.READ_CONTACTS_GRANTED = false;
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // checkPermission asks for both permissions at once under request code 1.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, request.requestedPermissions);
        View warn = activity.findViewById(R.id.contPermissionWarn);
        assertEquals(View.VISIBLE, warn.getVisibility());

        // Grants the permissions to the app first, then calls the result callback directly, as the
        // system would once the user answers.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(Tool.READ_CONTACTS_GRANTED);
        assertEquals("Разрешения получены", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, warn.getVisibility());
    }

    @Test
    public void signOutOnlineForgetsTheSession() throws Exception {
        String hash = signIn();
        Tool.varSet(app, "hash", hash);
        Tool.varSet(app, "login", "demo");
        logout(openProfile(Robolectric.buildActivity(WorkActivity.class).setup().get()), DialogInterface.BUTTON_NEGATIVE);
        // Online sign-out clears hash and login and ends the session on the server at once; the
        // server then answers "login" for the old hash.
        assertEquals("", Tool.varGet(app, "hash"));
        assertEquals("", Tool.varGet(app, "login"));
        assertEquals("login", call("/api/?user=app_session", "hash=" + hash));
        assertEquals(".MainActivity", nextScreen());
    }

    @Test
    public void signOutOfflineIsQueuedAndSentAtTheNextStart() throws Exception {
        String hash = signIn();
        Tool.varSet(app, "hash", hash);
        // Offline, the logout request goes into the defer table, and the server keeps the session
        // alive until the next MainActivity start replays the row.
        offline();
        logout(openProfile(Robolectric.buildActivity(WorkActivity.class).setup().get()), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", Tool.varGet(app, "hash"));
        assertEquals(1, DatabaseUtils.queryNumEntries(new Tool.DBHelper(app).getReadableDatabase(), "defer"));
        assertEquals(".MainActivity", nextScreen());
        assertEquals("demo", call("/api/?user=app_session", "hash=" + hash));

        online();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The replay empties the queue and ends the old session.
        assertEquals(0, DatabaseUtils.queryNumEntries(new Tool.DBHelper(app).getReadableDatabase(), "defer"));
        assertEquals("login", call("/api/?user=app_session", "hash=" + hash));
    }

    @Test
    public void closeKeepsTheSessionAndEnablesTheButton() {
        // Any hash works here; the test only checks that closing leaves it unchanged.
        Tool.varSet(app, "hash", "h");
        WorkActivity activity = openProfile(Robolectric.buildActivity(WorkActivity.class).setup().get());
        logout(activity, DialogInterface.BUTTON_POSITIVE);
        // The logout button is usable again after the dialog closes.
        assertTrue(activity.findViewById(R.id.buttonLogout).isEnabled());
        assertEquals("h", Tool.varGet(app, "hash"));
    }
}
