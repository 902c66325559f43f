/*
 * On any broadcast, without looking at its action, starts ReminderService with ACTION_RESCHEDULE
 * and no schedule id, so the service re-arms alarms for every upcoming schedule with its reminder
 * on.
 */
package tv.revolt.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.revolt.android.service.ReminderService;
import tv.revolt.android.util.LogWrap;

public class ReminderStartupReceiver extends BroadcastReceiver {

    private static final String TAG = "ReminderStartupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogWrap.d(TAG, "starting up");
        Intent startIntent = new Intent(context, ReminderService.class);
        startIntent.setAction(ReminderService.ACTION_RESCHEDULE);
        context.startService(startIntent);
    }

} // end ReminderStartupReceiver
