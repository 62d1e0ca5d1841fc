/*
 * Signs the user in. The login button checks connectivity and input, then sends the credentials in
 * the background through Tool.HttpSend. On an "ok" JSON reply the screen stores the returned login
 * and hash with Tool.varSet and opens WorkActivity; any other reply or error shows an alert and
 * re-enables the button. On creation it also builds the static dbHelper and calls
 * Tool.checkPermission, and it reports the permission result in a toast.
 */
package com.gardarel.roominru;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity{
    /**
     * Static, so one instance is shared across activity instances and is replaced each time
     * onCreate runs.
     */
    static Tool.DBHelper dbHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dbHelper = new Tool.DBHelper(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Tool.checkPermission(this);
        TextView ver = findViewById(R.id.textVersion);
        String text = "v" + Objects.toString(Tool.version);
        ver.setText(text);
    }
    /**
     * body is either the server's JSON or an exception message from doInBackground; text that is
     * not JSON is shown as is. A JSON reply must contain "status" and "data", and also "login"
     * when the status is "ok", or get throws. On success "data" is stored as the hash; otherwise
     * it is the message shown.
     */
    private void reqAnswer(String body) throws JSONException {
        Button but = findViewById(R.id.buttonLogin);
        String mes = "";
        if (Tool.isValidJson(body)) {
            JSONObject json = new JSONObject(body);
            String st = json.get("status").toString();
            String dt = json.get("data").toString();
            if ("ok".equals(st)) {
                String lg = json.get("login").toString();
                Tool.varSet(this, "login", lg);
                Tool.varSet(this, "hash", dt);
                Intent intent = new Intent(this, WorkActivity.class);
                startActivity(intent);
                // finish removes the login screen, so going back from WorkActivity does not return
                // here.
                finish();
                setContentView(R.layout.activity_work);
            } else {
                mes = dt;
            }
        }else{mes = body;}
        // On success mes stays empty and no alert is shown; the button is restored in every case.
        if (!mes.equals("")){Tool.Alert(this, "Авторизация", mes);}
        but.setBackgroundColor(0xFF6750A3);
        but.setEnabled(true);
    }
    /**
     * The button is greyed and disabled first, so no second request starts while one is running.
     * The checks run in order (connection, empty login, empty password) and only the first failure
     * is reported.
     */
    public void onButLoginClick(View v){
        EditText loginO = findViewById(R.id.inputLogin);
        String loginT = loginO.getText().toString();
        EditText passO = findViewById(R.id.inputPass);
        String passT = passO.getText().toString();
        Button but = findViewById(R.id.buttonLogin);
        but.setBackgroundColor(Color.GRAY);
        but.setEnabled(false);
        String mess = "";
        if (!Tool.hasConnection(this)){
            mess = "Нет соединения с интернет";
        } else if (loginT.equals("")){
            mess = "Введите логин";
        } else if (passT.equals("")){
            mess = "Введите пароль";
        }
        if (mess.equals("")){
            SendRequest sr = new SendRequest();
            String p1 = "/api/?user=app_login";
            // Uri.encode percent-encodes the values, so characters such as "&" or "=" in a
            // password do not split the form body.
            String p2 = "login=" + Uri.encode(loginT) + "&pass=" + Uri.encode(passT);
            sr.execute(p1,p2);
        } else {
            Tool.Alert(this, "Авторизация", mess);
            but.setBackgroundColor(0xFF6750A3);
            but.setEnabled(true);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] for request code 1 can set the shared flag; the toast then reports
        // the flag's current value.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Tool.READ_CONTACTS_GRANTED = true;
        }
        String mess = (Tool.READ_CONTACTS_GRANTED ? "Разрешения получены" : "Требуется установить разрешения");
        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
    }
    /**
     * doInBackground runs the network call off the main thread. onPostExecute runs back on the UI
     * thread, so reqAnswer can touch views there.
     */
    private class SendRequest extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String answer;
            try {
                answer = Tool.HttpSend(params);
            }  catch (Exception ex) {
                // Falls back to toString when the message is null, so the result is never null,
                // and reqAnswer shows it as a plain-text message.
                answer = Objects.toString(ex.getMessage(), ex.toString());
            }
            return answer;
        }
        protected void onPostExecute(String result) {
            try {
                reqAnswer(result);
            } catch (JSONException e) {
                // A reply that passes isValidJson but lacks a required key ends here as a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }
}
