/*
 * Started service that only logs a message when it is created; binding is refused because onBind
 * returns null.
 */
package com.gardarel.roominru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MainService extends Service {
    public MainService() {
    }
    @Override
    public void onCreate() {
        Log.i("MAIN_SERVICE", "Сервис запущен");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
