/*
 * Keeps a started background service alive so that the next screen unlock opens
 * PostCallInviteActivity with its dialog flag set. The receiver registered in onCreate catches
 * ACTION_USER_PRESENT and restarts this same service with an extra marking the start as coming
 * from the receiver. Only a start carrying that extra launches the activity, and then the service
 * stops itself, which unregisters the receiver in onDestroy.
 */
package com.ralnonex.lib.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.ralnonex.lib.Engage.PostCallInviteActivity;
import com.ralnonex.lib.utils.Log;

public class RelaunchHappyMomentDialogService extends Service {

    /**
     * The extra key that separates starts from the unlock receiver from all other starts.
     */
    private final String IS_FROM_BROADCAST_RECEIVER = "isFromBroadcastReceiver";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on each unlock for as long as the service instance is alive. It hands the work back to
     * onStartCommand instead of launching the activity here.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Log.i("service", "screen unlocked!");

                Intent intentService =  new Intent(context, RelaunchHappyMomentDialogService.class);
                intentService.putExtra(IS_FROM_BROADCAST_RECEIVER, true);
                context.startService(intentService);
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(RelaunchHappyMomentDialogService.class.getSimpleName(), "create");

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        // Registered at runtime, so it receives unlock broadcasts only while this service exists.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("relaunchHappyMomentDialogService", "start");

        // a sticky restart delivers a null intent
        if (intent != null && intent.getBooleanExtra(IS_FROM_BROADCAST_RECEIVER, false)) {

            Intent intentN = new Intent(this, PostCallInviteActivity.class);
            intentN.putExtra("shouldShowDialog", true);
            // NEW_TASK is required when startActivity is called from a Service context. CLEAR_TOP
            // reuses an existing instance of the activity in its task.
            intentN.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentN.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intentN);

            // After this call the service is destroyed and stops listening, so only the first
            // unlock after each start shows the activity.
            stopSelf();
        }

        // START_STICKY lets the system recreate the service after its process is killed. onCreate
        // then registers the receiver again, and the null restart intent falls through the check
        // above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // This catch keeps onDestroy from failing if the receiver is no longer registered.
            this.unregisterReceiver(mReceiver);
        }
        catch(IllegalArgumentException e) {
            //already unregistered
        }

        Log.i("relaunchHappyMomentDialogService", "destroy");
        super.onDestroy();
    }
}
