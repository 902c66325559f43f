/*
 * Manages reminders for rows of the Schedules provider table, handling one intent at a time on the
 * IntentService worker thread. ACTION_SCHEDULE flips a row's reminder flag, shows a status toast,
 * and when the flag turns on sets a wake-up alarm ten minutes before air time. That alarm sends
 * ACTION_NOTIFY back to this service, which re-reads the row and posts a notification only if the
 * flag is still 1. ACTION_RESCHEDULE re-arms alarms for every future row with the flag on. All
 * reminder state lives in the provider row; the service keeps none between intents.
 */
package tv.revolt.android.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.activity.MainActivity;
import tv.revolt.android.model.Schedule;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.util.LogWrap;

public class ReminderService extends IntentService {

    public static String ACTION_RESCHEDULE = "tv.revolt.android.action.RESCHEDULE";
    public static String ACTION_SCHEDULE = "tv.revolt.android.action.SCHEDULE";
    public static final String ACTION_NOTIFY = "tv.revolt.android.action.NOTIFY";
    public static final String EXTRA_SCHEDULE_ID = "tv.revolt.android.extra.SCHEDULE_ID";

    /**
     * Default read for a missing EXTRA_SCHEDULE_ID; it makes onHandleIntent skip the schedule and
     * notify actions.
     */
    public static final long UNDEFINED_VALUE = -1;
    private static final String TAG = "ReminderService";
    /**
     * 10 × 60 × 1000 ms; the alarm fires this long before air time.
     */
    private static final long MILLI_TEN_MINUTES = 600000;
    private static final String ARG_STATUS = "status";
    /**
     * Shared id for every reminder notification; notify() posts with the show title as tag, so the
     * (tag, id) pair separates notifications for different titles.
     */
    private static final int NOTIFICATION_ID = 100;

    /**
     * onHandleIntent runs on a worker thread, so the status text travels in a Message under
     * ARG_STATUS and this handler shows it as a short toast.
     */
    private static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String status = bundle.getString(ARG_STATUS);

            Toast.makeText(RevoltApplication.getInstance(), status, Toast.LENGTH_SHORT).show();
        }

    };

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        // ACTION_RESCHEDULE ignores this value. The other actions need a real id, and an intent
        // without one does nothing.
        final long scheduleID = intent.getLongExtra(EXTRA_SCHEDULE_ID, UNDEFINED_VALUE);

        // rescheduling after boot is started without a schedule id
        if (ACTION_RESCHEDULE.equals(action)) {
            rescheduleAfterBoot();
        } else if (scheduleID != UNDEFINED_VALUE) {
            if (ACTION_SCHEDULE.equals(action)) {
                scheduleReminder(scheduleID);
            } else if (ACTION_NOTIFY.equals(action)) {
                notify(scheduleID);
            } else {
                // Reached only with a valid id and an unknown action.
                throw new RuntimeException("Unknown action: " + action);
            }
        }
    } // end onHandleIntent

    /**
     * Looks up the schedule row and, if its reminder flag is 1, posts a notification that opens
     * MainActivity on the schedule screen.
     */
    protected void notify(final long scheduleID) {
        LogWrap.d(TAG, "notify " + scheduleID);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(RevoltContract.Schedules.CONTENT_ID_URI_BASE, scheduleID), null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            long airTime = cursor.getLong(cursor.getColumnIndex(RevoltContract.Schedules.COLUMN_NAME_AIR_TIME));
            String title = cursor.getString(cursor.getColumnIndex(RevoltContract.Schedules.COLUMN_NAME_TITLE));
            String mediaUrl = cursor.getString(cursor.getColumnIndex(RevoltContract.Schedules.COLUMN_NAME_MEDIA_URL));
            // The flag is re-read when the alarm fires, so an alarm left from a reminder that was
            // since turned off posts nothing.
            final boolean reminder = (cursor.getInt(cursor.getColumnIndex(RevoltContract.Schedules.COLUMN_NAME_REMINDER)) == 1);

            if (reminder) {
                String contentTitle = getString(R.string.notification_title, title);
                // Formats the title with the air hour and its AM/PM part, both derived from
                // airTime.
                String contentText = getString(R.string.notification_content, title, Schedule.getAirdateFormattedAsHour(airTime), Schedule.getAMPMFromMilli(airTime));

                Intent notifyIntent = MainActivity.getIntent(this, getString(R.string.title_schedule));
                // FLAG_ONE_SHOT: the PendingIntent can be sent only once. The schedule id as request
                // code gives each reminder its own, so tapping one leaves the others working.
                PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, (int) scheduleID, notifyIntent, PendingIntent.FLAG_ONE_SHOT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setOnlyAlertOnce(true);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(contentTitle);
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setSmallIcon(R.drawable.ic_stat_revolt_system_icon);

                // show picture if available
                if (!TextUtils.isEmpty(mediaUrl)) {
                    // Downloads the image synchronously on the worker thread; the notification is
                    // posted only after the download ends or fails.
                    Bitmap bitmap = getBitmapFromURL(RevoltApplication.getInstance().getImageUrl(mediaUrl));

                    // If no bitmap could be fetched or decoded, no style is set and the
                    // notification shows only the short content text.
                    if (bitmap != null) {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmap);
                        bigPictureStyle.setBigContentTitle(contentTitle);
                        bigPictureStyle.setSummaryText(contentText);
                        builder.setStyle(bigPictureStyle);
                    }
                } else { // text-only
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.setBigContentTitle(contentTitle);
                    bigTextStyle.setSummaryText(contentText);
                    builder.setStyle(bigTextStyle);
                }

                builder.setContentIntent(notifyPendingIntent);

                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The title tag means reminders for different shows appear side by side, while a
                // second reminder with the same title replaces the first.
                notificationManager.notify(title, NOTIFICATION_ID, builder.build());
            }
        }

        // Closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns null on any IOException, which includes a malformed URL. BitmapFactory.decodeStream
     * also returns null for data it cannot decode. The connection is disconnected in every case.
     */
    private static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Re-arms one alarm per row whose air time is now or later and whose reminder flag is 1. A row
     * airing within ten minutes gets a trigger time already past: air time now + 5 min gives now −
     * 5 min, and AlarmManager fires such an alarm at once.
     */
    protected void rescheduleAfterBoot() {
        LogWrap.d(TAG, "rescheduleAfterBoot");

        Cursor cursor = getContentResolver().query(RevoltContract.Schedules.CONTENT_URI, null, RevoltContract.Schedules.COLUMN_NAME_AIR_TIME + " >= ? AND " + RevoltContract.Schedules.COLUMN_NAME_REMINDER + " = 1", new String[]{String.valueOf(getCurrentTime())}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(cursor.getColumnIndex(RevoltContract.Schedules._ID));
                final long airTime = cursor.getLong(cursor.getColumnIndex(RevoltContract.Schedules.COLUMN_NAME_AIR_TIME));

                setupAlarmManager(airTime, id);
            }
            cursor.close();
        }
    } // end rescheduleAfterBoot

    /**
     * Flips the row's reminder flag and reports the new state in a toast. If no row matches,
     * airTime stays −1, so currentTime <= airTime is false and nothing changes. The same holds
     * once the air time has passed.
     */
    protected void scheduleReminder(final long scheduleID) {
        LogWrap.d(TAG, "scheduleReminder " + scheduleID);
        long airTime = UNDEFINED_VALUE;
        boolean reminder = false;

        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(RevoltContract.Schedules.CONTENT_ID_URI_BASE, scheduleID), null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            airTime = cursor.getLong(cursor.getColumnIndex(RevoltContract.Schedules.COLUMN_NAME_AIR_TIME));
            reminder = (cursor.getInt(cursor.getColumnIndex(RevoltContract.Schedules.COLUMN_NAME_REMINDER)) == 1);
        }
        if (cursor != null) {
            cursor.close();
        }

        final long currentTime = getCurrentTime();

        // is this schedule still available for selection?
        if (currentTime <= airTime) {
            // set the inverse reminder to on or off
            ContentValues contentValues = new ContentValues();
            // 0 becomes 1 and 1 becomes 0.
            contentValues.put(RevoltContract.Schedules.COLUMN_NAME_REMINDER, reminder == false ? 1 : 0);
            getContentResolver().update(ContentUris.withAppendedId(RevoltContract.Schedules.CONTENT_ID_URI_BASE, scheduleID), contentValues, null, null);

            Message message = new Message();
            Bundle bundle = new Bundle();

            if (reminder == false) { // this reminder was off, we are switching it to on
                bundle.putString(ARG_STATUS, getString(R.string.reminder_on_toast));
                // Only turning a reminder on sets an alarm. When it is turned off, an existing
                // alarm still fires, but notify() sees the flag at 0 and posts nothing.
                setupAlarmManager(airTime, scheduleID);
            } else { // this reminder was on, we are switching it to off
                bundle.putString(ARG_STATUS, getString(R.string.reminder_off_toast));
            }

            message.setData(bundle);
            // Toast text is put in the message data for mHandler to show.
            mHandler.sendMessage(message);
        }
    } // end scheduleReminder

    /**
     * Sets a one-shot RTC_WAKEUP alarm at airTime − 600000; for example, airTime 1,000,000,000
     * triggers at 999,400,000. PendingIntent matching ignores extras but compares action,
     * component and data. With request code 0 shared, the air-time path in the data URI keeps
     * alarms for different air times apart. FLAG_CANCEL_CURRENT replaces a matching earlier alarm
     * intent.
     */
    private void setupAlarmManager(long airTime, long scheduleID) {
        LogWrap.d(TAG, "setupAlarmManager " + airTime);
        long notify = airTime - MILLI_TEN_MINUTES;

        // Use an intent that invokes getService on the current context
        // Set the action to ACTION_NOTIFY
        Intent details = new Intent(ACTION_NOTIFY, null, this, ReminderService.class);
        details.putExtra(EXTRA_SCHEDULE_ID, scheduleID);
        details.setData(new Uri.Builder().authority(RevoltContract.AUTHORITY).path(String.valueOf(airTime)).build());
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, details, PendingIntent.FLAG_CANCEL_CURRENT);

        // Get an AlarmManager instance
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // set new alarm
        alarmManager.set(AlarmManager.RTC_WAKEUP, notify, pendingIntent);
    } // end setupAlarmManager

    /**
     * Single source of the current time for both the toggle check and the reschedule query.
     */
    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

} // end ReminderService
