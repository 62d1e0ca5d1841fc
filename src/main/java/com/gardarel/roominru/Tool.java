/*
 * Static helpers shared by the app's screens and services. A private preferences file holds string
 * variables such as the session hash and the sync times. A local SQLite database holds the
 * deferred request queue and the synced contacts. HttpSend posts form bodies to the configured
 * server. server and READ_CONTACTS_GRANTED are mutable statics that every caller shares; the tests
 * repoint server at a local port. The remaining helpers check connectivity, request the contacts
 * permissions, show an alert and give the time in seconds.
 */
package com.gardarel.roominru;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class Tool {
    /**
     * HttpSend appends each path straight onto this value, so paths start with '/', such as
     * /api/?user=app_login.
     */
    public static String server = "https://roomin.ru";
    public static String version = "1.0";
    /**
     * checkPermission sets this true when both contacts permissions are already granted and never
     * sets it back to false.
     */
    public static boolean READ_CONTACTS_GRANTED = false;

    public static class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            // Schema version 1. onCreate runs only when the database file does not exist yet.
            super(context, "roominru.db", null, 1);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // defer queues requests for later: url is the path after server and post is the form
            // body, the same two arguments HttpSend takes.
            db.execSQL("CREATE TABLE `defer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `url` TEXT, `post` TEXT)");
            // id holds the server's contact id, which SyncTest looks up with `id`='101'. Numbers
            // are stored without a leading '+'.
            db.execSQL("CREATE TABLE `contacts` (`id` INTEGER, `rid` INTEGER, `user` INTEGER, `fname` TEXT, `mname` TEXT, " +
                    "`lname` TEXT, `mob` TEXT, `work` TEXT, `deal` TEXT, `info` TEXT)");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static SharedPreferences vars(Context context) {
        return context.getSharedPreferences("roominru", Context.MODE_PRIVATE);
    }
    public static String varGet(Context context, String name) {
        // A missing name reads as "", so an unset variable and one set to "" look the same to
        // callers.
        return vars(context).getString(name, "");
    }
    public static void varSet(Context context, String name, String value) {
        // commit writes synchronously, so a varGet right afterwards sees the new value.
        vars(context).edit().putString(name, value).commit();
    }
    public static void varDel(Context context, String name) {
        vars(context).edit().remove(name).commit();
    }

    // one statement; a query returns its cursor on the first row, or null when there is none
    public static Cursor Sql(Context context, String sql) {
        // Opens a new helper on every call; the first call on a fresh install creates both tables.
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        // Only text that starts with SELECT, ignoring leading spaces and case, goes to rawQuery.
        // Anything else runs through execSQL and yields null.
        if (!sql.trim().toUpperCase().startsWith("SELECT")) {
            db.execSQL(sql);
            return null;
        }
        Cursor c = db.rawQuery(sql, null);
        // An empty result closes the cursor and returns null, so callers must check for null. A
        // non-null cursor already sits on row 0 and is the caller's to close.
        if (c.moveToFirst()) {
            return c;
        }
        c.close();
        return null;
    }

    // params: url (after server), form-encoded post body; an empty answer gives ""
    public static String HttpSend(String... params) throws IOException {
        // params[0] is appended to server unchanged. With fewer than two params this throws
        // ArrayIndexOutOfBoundsException.
        HttpURLConnection con = (HttpURLConnection) new URL(server + params[0]).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            // No encoding is done here, so any &, + or % in a value must already be escaped by the
            // caller.
            out.write(params[1].getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above reads the error stream, so an error page comes back as text
        // instead of throwing. That stream can be null when there is no body; body then stays
        // empty and the result is "". For example, a 500 reply with no body returns "".
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(body);
            }
            return body.toString("UTF-8");
        }
    }

    /**
     * Only a JSON object passes, so "[1]" or "" gives false. null gives false through the caught
     * NullPointerException.
     */
    public static boolean isValidJson(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; ServerTest.offline clears it this
        // way.
        return info != null && info.isConnected();
    }

    public static void checkPermission(Activity activity) {
        // Both permissions must be granted. If either is missing, both are requested together
        // under request code 1, which arrives in the activity's onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            READ_CONTACTS_GRANTED = true;
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS}, 1);
        }
    }

    public static void Alert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("Закрыть", null).show();
    }

    public static long now() {
        // Unix time in whole seconds, truncated. SyncTest compares it with the stored sync-last
        // value.
        return System.currentTimeMillis() / 1000;
    }
}
