// Stand-in for the push service client's GcmListenerService: hands each incoming intent's
// sender and extras to onMessageReceived on a background thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String from = intent.getStringExtra("from");
            Bundle extras = intent.getExtras();
            final Bundle data = extras != null ? extras : new Bundle();
            // Never calls stopSelf; the library stops once messages are handled.
            new Thread(() -> onMessageReceived(from, data)).start();
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
