/*
 * Drives LoginActivity against the local test server set up by ServerTest. signInWith types a
 * login and password, clicks the button and drains the main looper so the request's outcome
 * reaches the UI. The tests cover a sign-in that stores the session and opens WorkActivity, a
 * refused password, empty fields, a missing connection, and an error answer with no body. In every
 * failed case the button stays usable.
 */
package com.gardarel.roominru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends ServerTest {
    private void signInWith(LoginActivity activity, String login, String pass) {
        ((EditText) activity.findViewById(R.id.inputLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.inputPass)).setText(pass);
        // Background work runs inline, but its results and any started activity are posted to the
        // main looper. idle runs them before the test reads anything.
        activity.findViewById(R.id.buttonLogin).performClick();
        idle();
    }

    @Test
    public void signInStoresTheSessionAndOpensWork() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The label is "v" followed by Tool.version.
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        // Adds a user to this test's copy of the data with a password holding &, +, = and %, so
        // the sign-in only succeeds if those characters survive form encoding.
        Files.writeString(data, "user\t9\tpetr\tp&ss+w=1%\n", StandardOpenOption.APPEND);
        signInWith(activity, "petr", "p&ss+w=1%");
        assertEquals("petr", Tool.varGet(app, "login"));
        // The stored hash must name a live session; the server answers it with the session's
        // login.
        assertEquals("petr", call("/api/?user=app_session", "hash=" + Tool.varGet(app, "hash")));
        assertEquals(".WorkActivity", nextScreen());
    }

    @Test
    public void refusedPasswordShowsTheServersMessage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInWith(activity, "demo", "wrong");
        assertEquals("Неверный логин или пароль", alert());
        assertTrue(activity.findViewById(R.id.buttonLogin).isEnabled());
        // A refused sign-in stores no hash.
        assertEquals("", Tool.varGet(app, "hash"));
    }

    @Test
    public void emptyFieldsAndNoConnectionAreAlerted() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInWith(activity, "", "demo123");
        assertEquals("Введите логин", alert());
        signInWith(activity, "demo", "");
        assertEquals("Введите пароль", alert());
        offline();
        signInWith(activity, "demo", "demo123");
        // With both fields filled and no network, the alert is about the connection.
        assertEquals("Нет соединения с интернет", alert());
        assertTrue(activity.findViewById(R.id.buttonLogin).isEnabled());
    }

    @Test
    public void anEmptyErrorAnswerLeavesTheButtonUsable() throws Exception {
        // Port 0 takes a free port. Length -1 sends the 500 status with no body at all.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        empty.start();
        // Points the app at this server instead of ServerTest's; stopServer still stops the other
        // one.
        Tool.server = "http://127.0.0.1:" + empty.getAddress().getPort();
        // HttpSend must turn a bodiless error into "" rather than throwing.
        assertEquals("", Tool.HttpSend("/api/?user=app_login", "login=demo&pass=demo123"));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInWith(activity, "demo", "demo123");
        assertTrue(activity.findViewById(R.id.buttonLogin).isEnabled());
        empty.stop(0);
    }
}
