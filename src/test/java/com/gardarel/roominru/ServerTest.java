/*
 * Base class for the Robolectric tests. Before each test it copies stubs/data.txt to a temp file,
 * starts RoominServer on that file and points Tool.server at it. After each test it stops the
 * server and deletes the copy, so data edits last for one test only. Background tasks run inline.
 * The helpers sign in, post to the API and read its data field, drain the main looper, turn the
 * network off and on, and read the next started screen or the latest alert text.
 */
package com.gardarel.roominru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.RoominServer;

// The Roomin.ru stand-in on a free port, with a copy of the sample data, and the app pointed at it.
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    RoominServer server;
    Path data;
    Application app;

    @Before
    public void startServer() throws Exception {
        data = Files.createTempFile("roomin", ".txt");
        Files.copy(Path.of("stubs/data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
        server = new RoominServer(data);
        // The value start returns is used as the port in the app's base address.
        Tool.server = "http://127.0.0.1:" + server.start(0);
        // Runnable::run executes each background task on the thread that starts it, so a request
        // ends before execute returns. Tests that need to step through tasks override this again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Files.delete(data);
    }

    String call(String url, String post) throws Exception {
        // Throws JSONException when the answer is not JSON or has no data field.
        return new JSONObject(Tool.HttpSend(url, post)).getString("data");
    }

    String signIn() throws Exception {
        // On success, the data field holds the new session hash.
        return call("/api/?user=app_login", "login=demo&pass=demo123");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saved by offline so online can restore the same network. Calling online first would set
     * null.
     */
    private NetworkInfo network;

    void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    void online() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    String nextScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when no activity was started. Each call takes one started intent off the
        // queue.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    static String alert() {
        // Throws NullPointerException if no dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
