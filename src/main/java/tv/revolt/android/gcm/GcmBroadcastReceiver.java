/*
 * Forwards each push intent to GcmIntentService as a wakeful start, so the device stays awake
 * until the service finishes with it.
 */
package tv.revolt.android.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each received push to {@link GcmIntentService}, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ComponentName service = new ComponentName(context, GcmIntentService.class);
		// setComponent changes the received intent in place, so the service gets its extras
		// unchanged.
		startWakefulService(context, intent.setComponent(service));
		// RESULT_OK marks an ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
