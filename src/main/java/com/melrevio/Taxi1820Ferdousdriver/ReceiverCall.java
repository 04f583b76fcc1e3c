/*
 * Reacts to a broadcast by cancelling the task held in DataService.ast, when it exists but is not
 * running, and then starting LocationService; if it is null or running, nothing happens.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class ReceiverCall extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DataService.ast != null && DataService.ast.getStatus() !=
                AsyncTask.Status.RUNNING) {
            // Any exception from cancelling is ignored, so LocationService still starts.
            try {
                DataService.ast.cancel(true);
            } catch (Exception ignored) {
            }
            context.startService(new Intent(context, LocationService.class));
        }
    }
}
