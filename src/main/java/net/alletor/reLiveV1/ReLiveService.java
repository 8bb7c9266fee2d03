/*
 * Android service that owns one MyMediaHandlerBinder for as long as it lives: onCreate builds it
 * and starts it with the base context and this service, onBind hands that same instance to every
 * client, onUnbind clears its connected activity, and onDestroy stops it and drops the reference.
 */
package net.alletor.reLiveV1;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ReLiveService extends Service {
    private MyMediaHandlerBinder MediaHandlerBinder = null;

    public ReLiveService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ReLiveService", "onCreate");
        MediaHandlerBinder = new MyMediaHandlerBinder();
        MediaHandlerBinder.Start(getBaseContext(),this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ReLiveService", "onStartCommand");
        // START_STICKY lets Android recreate the service after killing it, without redelivering
        // the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ReLiveService", "onDestroy");
        MediaHandlerBinder.Stop();
        MediaHandlerBinder = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ReLiveService", "onBind");
        return MediaHandlerBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("ReLiveService", "onUnbind");

        MediaHandlerBinder.SetConnectedActivity(null);
        // Returning true makes Android call onRebind when a client binds again later.
        return true;
    }
}
