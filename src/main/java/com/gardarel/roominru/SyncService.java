package com.gardarel.roominru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// bound by the sync framework; hands on the SyncAdapter
public class SyncService extends Service {
    SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
