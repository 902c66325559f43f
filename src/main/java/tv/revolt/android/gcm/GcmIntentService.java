package tv.revolt.android.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.RetrofitError;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.activity.MainActivity;
import tv.revolt.android.activity.SingleArticleDetailActivity;
import tv.revolt.android.activity.VideoDetailActivity;
import tv.revolt.android.model.FeedMediaItem;
import tv.revolt.android.model.RevoltFeedItem;
import tv.revolt.android.util.LogWrap;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService
{
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty())
		{
			LogWrap.l("Received: " + extras.toString() + " messageType: " + messageType);

			/*
			 * Filter messages based on message type; only regular messages
			 * are displayed, send errors and deleted messages are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				buildAndDisplayNotification(extras);
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Put the message into a notification and post it.
	 */
	private void buildAndDisplayNotification(Bundle notificationExtras)
	{
		if (RevoltApplication.getInstance().hasOptedOutOfAlerts())
		{
			// User has opted out of alerts.  Bail out.
			LogWrap.l("User has opted out of receiving alerts.");
		}
		else
		{
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			String feedId = notificationExtras.getString("id");
			String alertText = notificationExtras.getString("title");

			buildNotification(alertText, feedId);
		}
	}

	private void buildNotification(String alertText, String feedId)
	{
		// At least one of text or id is needed. With only an id, the fetched article supplies the
		// text. With only text, the notification opens the main feed.
		if (TextUtils.isEmpty(alertText) && TextUtils.isEmpty(feedId))
		{
			LogWrap.l("Missing both alert text and id.  Bailing out.");
		}
		else
		{
			String teaser    = alertText; // default to just title
			String title     = getString(R.string.app_name);
			String type      = null;
			// Doubles as the notification id and the detail screen's request code. The int cast
			// keeps only the low 32 bits, e.g. (int) 1000000000000L == -727379968, so negative ids
			// are normal.
			int    requestId = (int) System.currentTimeMillis();

			Bitmap bitmap = null;

			if (!TextUtils.isEmpty(feedId))
			{
				try
				{
					// A synchronous call, allowed here because onHandleIntent runs on a worker
					// thread. On a RetrofitError the app-name title and the pushed text are kept.
					RevoltFeedItem article = RevoltApplication.getInstance().getRevoltClient().getFeedItem(feedId);

					if (article != null)
					{
						// Uses the article's date so a repeat push for the same article replaces
						// its earlier notification. An unparseable date gives id 0.
						requestId = (int) getDateStringAsMilli(article.getDate());

						title    = article.getTitle();
						teaser   = article.getTeaser();
						type     = article.getContentType().toLowerCase(Locale.US);

						FeedMediaItem mediaItem = article.getMedia() != null && article.getMedia().getImage() != null
								? article.getMedia().getImage().getPreferedImage() : null;

						if (mediaItem != null)
						{
							String imageUrl = RevoltApplication.getInstance().getImageUrlWithWidthHeight(mediaItem.getMediaUrl(), 300, 50);
							LogWrap.l("Attempting to build bitmap for notification... " + imageUrl);
							bitmap = getBitmapFromURL(imageUrl);
						}
					}
				}
				catch (RetrofitError re)
				{
				}
			}

			// setup the intent, pending intent and stack builder for all
			// possible stack results
			Intent resultIntent = MainActivity.getIntent(this, getString(R.string.title_the_feed));
			boolean stackParent = false;

			// Only "news" and "video" open a detail screen. Any other type, or no fetched article,
			// opens the main feed.
			if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(feedId))
			{
				if ("news".equalsIgnoreCase(type))
				{
					resultIntent = SingleArticleDetailActivity.getIntent(this, feedId);
					stackParent = true;
				}
				else if ("video".equalsIgnoreCase(type))
				{
					resultIntent = VideoDetailActivity.getIntent(this, feedId);
					stackParent = true;
				}
			}

			PendingIntent pendingIntent;

			if (stackParent)
			{
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				// Puts the main feed under the detail screen so Back from it returns to the feed
				// instead of leaving the app.
				stackBuilder.addNextIntentWithParentStack(MainActivity.getIntent(this, getString(R.string.title_the_feed)));
				stackBuilder.addNextIntent(resultIntent);

				pendingIntent = stackBuilder.getPendingIntent(requestId, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			else
			{
				pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_stat_revolt_system_icon)
					.setTicker(teaser)
					.setContentTitle(title)
					.setContentText(teaser);

			// The big-picture style is used only when the image download decoded to a bitmap.
			if (bitmap != null)
			{
				NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();

				bigPicStyle.bigPicture(bitmap);
				bigPicStyle.setBigContentTitle(title);
				bigPicStyle.setSummaryText(teaser);

				mBuilder.setStyle(bigPicStyle);
			}
			else
			{
				// Revert back to drawing a basic text extended view in the notification dropdown.
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(teaser));
			}

			mBuilder.setContentIntent(pendingIntent);
			mNotificationManager.notify(requestId, mBuilder.build());
		}
	}

	private long getDateStringAsMilli(String dateString)
	{
		if (dateString != null)
		{
			// Matches only timestamps ending in the literal ".000Z", so any other millisecond
			// value fails to parse. A new formatter is built on every call.
			SimpleDateFormat ISO8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
			ISO8601Local.setTimeZone(TimeZone.getTimeZone("UTC"));
			try
			{
				Date d = ISO8601Local.parse(dateString);
				return d.getTime();
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		// A null or unparseable date yields 0.
		return 0L;
	}

	/**
	 * Blocking; returns null when the connection fails or the data doesn't decode to an image.
	 * Call it only off the main thread.
	 */
	private static Bitmap getBitmapFromURL(String src)
	{
		Bitmap bitmap = null;
		HttpURLConnection  conn = null;
		try
		{
			URL                url  = new URL(src);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream input = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		return bitmap;
	}
}
