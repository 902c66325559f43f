/*
 * Registers the device for push messages. checkAndRegister first checks that Google Play Services
 * is available. Only if no registration id is stored does it start a background task. That task
 * gets an id from GCM for the app's sender id, sends it to the Revolt client, and then stores it.
 */
package tv.revolt.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import retrofit.RetrofitError;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.model.PushDevice;
import tv.revolt.android.util.LogWrap;

public class GCMHelper
{
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * The background task is given the application instance rather than the activity.
	 */
	public static void checkAndRegister(Activity activity)
	{
		LogWrap.l();

		// Check device for Play Services APK.
		if (checkPlayServices(activity))
		{
			final String regid = RevoltApplication.getInstance().getRegistrationId();
			if (regid.isEmpty())
			{
				// only do if it needs it.
				registerInBackground(RevoltApplication.getInstance());
			}
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously, sends the
	 * registration ID to Revolt and stores it.
	 */
	public static void registerInBackground(final Context context)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				LogWrap.l();
				String msg = "";
				try
				{
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					// Blocking network call, which is why it runs in doInBackground; an
					// IOException here skips both the send and the store.
					String regid = gcm.register(context.getString(R.string.gcm_sender_id));
					LogWrap.l("Device registered");

					LogWrap.l("Attempting to send registration to Revolt...");

					try
					{
						RevoltApplication.getInstance().getRevoltClient().registerDeviceForPush(new PushDevice(regid));
						// Stored only after the send succeeds, so a RetrofitError leaves nothing
						// stored by this call.
						RevoltApplication.getInstance().storeRegistrationId(context, regid);
					}
					catch (RetrofitError e)
					{
						e.printStackTrace();
					}
				}
				catch (IOException ex)
				{
					LogWrap.l("Error :" + ex.getMessage());
				}
				return msg;
			}

		}.execute(null, null, null);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	public static boolean checkPlayServices(Activity activity)
	{
		LogWrap.l();

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Any other result code, such as a missing or outdated service, returns false without
		// prompting the user.
		if (resultCode == ConnectionResult.SUCCESS)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
