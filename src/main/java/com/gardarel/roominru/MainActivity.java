/*
 * Startup screen that registers the sync account, replays requests queued in the local `defer`
 * table, and then checks the saved session hash with the server. onCreate counts the queue and
 * calls nextDefer or goToSession. Each replay answer reaches reqAnswerDefer, which calls nextDefer
 * again, and the session answer reaches reqAnswer, which opens the work or login screen. Without a
 * connection both steps are skipped and the login screen opens. The fields count, deferId and
 * countDone carry replay progress between these asynchronous steps.
 */
package com.gardarel.roominru;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    Tool.DBHelper dbHelper;
    /**
     * count is the queue size, read once in onCreate and used as the progress divisor; deferId is
     * the id of the row last sent; countDone counts rows that were confirmed and deleted.
     */
    public int count = 0, deferId = 0, countDone = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        dbHelper = new Tool.DBHelper(this);
        super.onCreate(savedInstanceState);
        startService(new Intent(this, MainService.class));
        setContentView(R.layout.activity_main);
        Tool.checkPermission(MainActivity.this);
        // Static so that code without this activity can reach the resolver; it is set again on
        // each onCreate.
        mResolver=getContentResolver();
        AccountManager accountManager = AccountManager.get(MainActivity.this);
        Account account = new Account("Account Roomin.ru", "Account Roomin.ru");
        // addAccountExplicitly returns false when the account already exists, so these sync
        // settings are applied only on the launch that creates it.
        boolean added = accountManager.addAccountExplicitly(account,null,null);
        if (added) {
            ContentResolver.setIsSyncable(account,AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
            ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, 180L);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor num = db.rawQuery("SELECT COUNT(`id`) FROM `defer`",null);
        if (num.moveToFirst()) {
            count = num.getInt(0);
        }
        if (Tool.hasConnection(MainActivity.this)) {
            // deferred requests are sent first, then the session is checked
            if (count>0) {
                nextDefer();
            } else {
                goToSession();
            }
        } else {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            setContentView(R.layout.activity_login);
        }
        db.close();
    }
    /**
     * The query has no ORDER BY, so the row sent is whichever row SQLite returns first. A row
     * whose send was not confirmed is not deleted, so it comes back with the same id as deferId;
     * replay then stops and the session check runs instead of sending that row again.
     */
    private void nextDefer() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor d = db.rawQuery("SELECT `id`,`url`,`post` FROM `defer` LIMIT 1",null);
        if (d.moveToFirst()) {
            int id = d.getInt(d.getColumnIndex("id"));
            if (deferId!=id) {
                deferId = id;
                String url = d.getString(d.getColumnIndex("url"));
                String post = d.getString(d.getColumnIndex("post"));
                SendRequestDefer sr = new SendRequestDefer();
                sr.execute(url, post);
            } else {goToSession();}
        } else {
            goToSession();
        }
        db.close();
    }
    private void goToSession() {
        String hash = Tool.varGet(MainActivity.this, "hash");
        if (!Objects.equals(hash, "")) {
            SendRequest sr = new SendRequest();
            sr.execute("/api/?user=app_session", "hash=" + hash);
        } else {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            setContentView(R.layout.activity_login);
        }
    }
    /**
     * If the HTTP call fails, the exception message is passed on in place of a response and goes
     * through the same JSON check in reqAnswerDefer.
     */
    private class SendRequestDefer extends AsyncTask<String, Void, String> {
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
                reqAnswerDefer(result);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * Progress is an integer percent of the starting queue size. For example, count 3 gives 33%,
     * 66% and 100%. count is above zero here because replay only starts when it is. A body that is
     * not valid JSON shows an alert and ends the chain, so the session check never runs.
     */
    private void reqAnswerDefer(String body) throws JSONException {
        if (Tool.isValidJson(body)) {
            JSONObject json =  new JSONObject(body);
            String st = json.get("status").toString();
            if ("ok".equals(st)) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL("DELETE FROM `defer` WHERE `id`='"+deferId+"'");
                countDone = countDone + 1;
                db.close();
                TextView n = findViewById(R.id.loadProg);
                int percent = countDone * 100 / count;
                n.setText(percent + "%");
            }
            nextDefer();
        } else {
            Tool.Alert(this,"Загрузка", "Ошибка данных");
        }
    }
    private class SendRequest extends AsyncTask<String, Void, String> {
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
                reqAnswer(result);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * On "ok" the server's data is saved under "login" and the work screen opens. Otherwise, data
     * equal to "login" sends the user to the login screen, and any other data text is shown as the
     * alert message while this screen stays open.
     */
    private void reqAnswer(String body) throws JSONException {
        if (Tool.isValidJson(body)) {
            JSONObject json =  new JSONObject(body);
            String st = json.get("status").toString();
            String dt = json.get("data").toString();
            if ("ok".equals(st)) {
                Tool.varSet(MainActivity.this, "login", dt);
                Intent intent = new Intent(MainActivity.this, WorkActivity.class);
                startActivity(intent);
                finish();
                setContentView(R.layout.activity_work);
            } else {
                if (dt.equals("login")) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    setContentView(R.layout.activity_login);
                } else {
                    Tool.Alert(this,"Авторизация", dt);
                }
            }
        } else {
            Tool.Alert(this,"Авторизация", "Ошибка данных");
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result of request code 1 is checked. The flag is never cleared here, so
        // after one grant the toast keeps reporting success.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Tool.READ_CONTACTS_GRANTED = true;
        }
        String message = Tool.READ_CONTACTS_GRANTED ? "Разрешения получены" : "Требуется установить разрешения";
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    static ContentResolver mResolver;
    private static final String AUTHORITY = "com.gardarel.roominru.datasync.PROVIDER";
}
