package com.gardarel.roominru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends ServerTest {
    private void signInWith(LoginActivity activity, String login, String pass) {
        ((EditText) activity.findViewById(R.id.inputLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.inputPass)).setText(pass);
        activity.findViewById(R.id.buttonLogin).performClick();
        idle();
    }

    @Test
    public void signInStoresTheSessionAndOpensWork() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        signInWith(activity, "demo", "demo123");
        assertEquals("demo", Tool.varGet(app, "login"));
        assertEquals("demo", call("/api/?user=app_session", "hash=" + Tool.varGet(app, "hash")));
        assertEquals(".WorkActivity", nextScreen());
    }

    @Test
    public void refusedPasswordShowsTheServersMessage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInWith(activity, "demo", "wrong");
        assertEquals("Неверный логин или пароль", alert());
        assertTrue(activity.findViewById(R.id.buttonLogin).isEnabled());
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
        assertEquals("Нет соединения с интернет", alert());
        assertTrue(activity.findViewById(R.id.buttonLogin).isEnabled());
    }
}
