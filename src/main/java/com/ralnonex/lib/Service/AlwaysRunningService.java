/*
 * An Android Service with no work of its own: it logs creation and start requests and refuses
 * binding.
 */
package com.ralnonex.lib.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralnonex.lib.utils.Log;

public class AlwaysRunningService extends Service {

    private static final String TAG = AlwaysRunningService.class.getSimpleName();

    @Override
    public void onCreate() {

        Log.d(TAG, "[" + System.currentTimeMillis() + "]onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "[" + System.currentTimeMillis() + "]onStartCommand");

        // START_STICKY has the system recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
