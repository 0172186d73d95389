package com.valvotro.samply;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} passes off the work of processing the GCM
 * message to {@code GCMIntentService}, keeping the device awake while the
 * service is launching.
 */

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * The explicit component makes GCMIntentService handle the message. startWakefulService holds
     * a wake lock while the service starts.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Explicitly specify that GCMIntentService will handle the intent.
        ComponentName comp = new ComponentName(ctx.getPackageName(),
                GCMIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(ctx, (intent.setComponent(comp)));
        // Reports the broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
