/*
 * Hosts the logged-in screen. Bottom navigation swaps fragments in one container, a confirmation
 * dialog leads to logout, and a contacts permission warning can be dismissed or used to request
 * access. Logout sends the request through a background task when online. Offline, it stores the
 * request in the "defer" table through the shared dbHelper. Either way it then opens MainActivity.
 * Permission state is kept in the static Tool.READ_CONTACTS_GRANTED flag, which onPermTextClick
 * reads and onRequestPermissionsResult may set.
 */
package com.gardarel.roominru;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Objects;

public class WorkActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    BottomNavigationView bottomNavigationView;
    Tool.DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate; logOut uses it to open the database for the offline
        // queue.
        dbHelper = new Tool.DBHelper(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work);

        // The home fragment is the first screen, shown before any navigation item is picked.
        replaceFragment(new HomeFragment());

        Tool.checkPermission(this);

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
    }

    private void replaceFragment(Fragment fragment) {
        var fm = getSupportFragmentManager();
        var ft = fm.beginTransaction();
        // Replaces whatever fragment frame_layout holds, and nothing is added to the back stack.
        ft.replace(R.id.frame_layout, fragment);
        ft.commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Any id other than home_id or profile_id leaves the current fragment in place, but the
        // item is still marked checked below.
        if (itemId == R.id.home_id) {
            replaceFragment(new HomeFragment());
        } else if (itemId == R.id.profile_id) {
            replaceFragment(new ProfileFragment());
        }
        item.setChecked(true);
        return false;
    }

    public void logOut() {
        var db = dbHelper.getWritableDatabase();
        var url = "";
        var post = "";
        // The hash is read before the Tool.varDel calls so it can still go into the logout request
        // body; without a hash, url and post stay empty.
        var hash = Tool.varGet(this, "hash");
        if (!Objects.equals(hash, "")) {
            url = "/api/?user=app_logout";
            post = "hash=" + hash;
        }

        Tool.varDel(this, "hash");
        Tool.varDel(this, "login");

        // Both branches end in MainActivity: online through SendRequest.onPostExecute, offline
        // right after queuing.
        if (Tool.hasConnection(this)) {
            var sr = new SendRequest();
            sr.execute(url, post);
        } else {
            // Offline: queue the logout request to be sent later
            var values = new ContentValues();
            values.put("url", url);
            values.put("post", post);
            db.insert("defer", null, values);

            var intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            setContentView(R.layout.activity_main);
        }
        // Closed in both branches; the online path never touches the database.
        db.close();
    }

    public void onButLogoutClick(View v) {
        var but = (Button) findViewById(R.id.buttonLogout);
        // The button stays disabled while the dialog is open; only the "Закрыть" handler
        // re-enables it and resets its background.
        but.setEnabled(false);
        but.setBackgroundColor(Color.GRAY);

        var logoutMes = new AlertDialog.Builder(this);
        // setCancelable(false) means the dialog closes only through one of its two buttons.
        logoutMes.setMessage("Выйти из аккаунта?")
                .setCancelable(false).setNegativeButton("Да", (dialog, which) -> {
                    // The negative button is the confirming choice here.
                    logOut();
                }).setPositiveButton("Закрыть", (dialog, which) -> {
                    but.setEnabled(true);
                    but.setBackgroundColor(0xFF6750A3);
                    dialog.cancel();
                });
        var alert = logoutMes.create();
        alert.setTitle("Аккаунт");
        alert.show();
    }

    public void onPermTextClick(View v) {
        var cWarn = (TextView) findViewById(R.id.contPermissionWarn);
        // If the flag is already set, the warning is hidden without prompting. Request code 1 is
        // the value onRequestPermissionsResult checks.
        if (Tool.READ_CONTACTS_GRANTED){
            cWarn.setVisibility(View.GONE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only grantResults[0], the READ_CONTACTS answer, is checked. A denial leaves the flag
            // with its previous value, since it is only ever set to true here.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Tool.READ_CONTACTS_GRANTED = true;
            }
        }
        Toast.makeText(this, Tool.READ_CONTACTS_GRANTED ? "Разрешения получены" : "Требуется установить разрешения", Toast.LENGTH_LONG).show();

        var cWarn = (TextView) findViewById(R.id.contPermissionWarn);
        if (Tool.READ_CONTACTS_GRANTED) {
            cWarn.setVisibility(View.GONE);
        }
    }

    private class SendRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception becomes its message string, and onPostExecute ignores the result,
                // so navigation happens whether or not the request succeeded.
                return Tool.HttpSend(params);
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            var intent = new Intent(WorkActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            setContentView(R.layout.activity_main);
        }
    }
}
