/*
 * Robolectric tests of the schedule screen and its reminders, run against TestServer's schedule
 * data. Some tests open MainActivity on the schedule title; others sync a day directly through
 * RevoltSyncService. Reminder toggles are sent to ReminderService with ACTION_SCHEDULE and a
 * schedule id, and each step then runs the started services. ShadowAlarmManager captures the
 * alarms instead of arming them, and firing one means sending its PendingIntent. The helpers query
 * the Schedules provider for ids in air-time order, day counts, reminder flags, air times and
 * titles, which the tests compare with the list, the alarms and the posted notifications.
 */
package tv.revolt.android.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.TestServer;
import tv.revolt.android.activity.MainActivity;
import tv.revolt.android.activity.WatchNowActivity;
import tv.revolt.android.model.Schedule;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.receiver.ReminderStartupReceiver;
import tv.revolt.android.service.ReminderService;
import tv.revolt.android.service.RevoltSyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule and its reminders (J21 to J24) against the stand-in server's schedule.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScheduleJobsTest {
    /**
     * How far ahead of the air time a reminder alarm is expected to fire.
     */
    private static final long TEN_MINUTES = 600000L;

    private RevoltApplication mApp;
    /**
     * Records alarms rather than arming them; getNextScheduledAlarm takes the earliest one off the
     * list as it returns it.
     */
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() throws Exception {
        mApp = TestServer.startApp();
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Ends the screens, so that no load they have running in the background reaches the next test.
     */
    @After
    public void tearDown() {
        // Closes the activities opened through TestServer.open in the test.
        TestServer.closeScreens();
    }

    @Test
    public void todaysProgrammesAndAReminderSetAndClearedFromTheRowMenu() throws Exception {
        FragmentActivity main = TestServer.open(MainActivity.class,
                MainActivity.getIntent(mApp, mApp.getString(R.string.title_schedule)));
        TestServer.runStartedServices(mApp);
        // The schedule shows one page per day; this finds the list on today's page.
        final ListView list = todaysList(main);
        // Rows whose air time falls between today's midnight and 86400000 ms (24 hours) later,
        // both ends included.
        final int rows = rows("air_time >= ? AND air_time <= ?", today(), today() + 86400000L);
        assertTrue(rows > 0);
        // Waits until today's page is shown and its adapter holds every one of today's rows.
        TestServer.idleUntil(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == rows);

        // the day's last row is still to come
        final int last = list.getAdapter().getCount() - 1;
        // The row's id is also its key in the provider, used to read the reminder flag and air
        // time.
        long id = list.getAdapter().getItemId(last);
        // The item still reads Remind me because no reminder is set on this row.
        MenuItem remind = openRowMenu(list, last).findItem(R.id.menu_remind);
        assertEquals(mApp.getString(R.string.remind_me), remind.getTitle().toString());
        clickRowMenuItem(remind);
        // The flag is read from the provider, so the service must have stored it, not just the
        // menu.
        assertEquals(1, reminder(id));
        assertEquals(mApp.getString(R.string.reminder_on_toast), ShadowToast.getTextOfLatestToast());
        ScheduledAlarm alarm = mAlarms.getNextScheduledAlarm();
        // The alarm fires ten minutes before air; a programme airing at 20:00 gives 19:50.
        assertEquals(airTime(id) - TEN_MINUTES, alarm.getTriggerAtMs());
        // An RTC_WAKEUP alarm goes by wall-clock time and wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        // the list reloads with the change before the row's menu offers to clear it
        TestServer.idleUntil(() -> ((Cursor) list.getAdapter().getItem(last)).getInt(
                ((Cursor) list.getAdapter().getItem(last)).getColumnIndex(RevoltContract.Schedules.COLUMN_NAME_REMINDER)) == 1);
        // Now the same item offers to clear the reminder.
        remind = openRowMenu(list, last).findItem(R.id.menu_remind);
        assertEquals(mApp.getString(R.string.dont_remind_me), remind.getTitle().toString());
        clickRowMenuItem(remind);
        assertEquals(0, reminder(id));
    }

    /**
     * J25 from the schedule: the on-air row and its Watch item open live TV, whose provider gate
     * stays closed.
     */
    @Test
    public void onAirRowOpensLiveTvBehindTheProviderGate() throws Exception {
        FragmentActivity main = TestServer.open(MainActivity.class,
                MainActivity.getIntent(mApp, mApp.getString(R.string.title_schedule)));
        TestServer.runStartedServices(mApp);
        final ListView list = todaysList(main);
        TestServer.idleUntil(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // the day's programmes follow each other without a gap: the last one begun is on air
        int onAir = list.getAdapter().getCount() - 1;
        // Walks back from the last row while the air time is still ahead; with rows at 18:00,
        // 19:00 and 20:00 and the time 19:30, it stops on the 19:00 row.
        while (airTime(list.getAdapter().getItemId(onAir)) > System.currentTimeMillis()) {
            onAir--;
        }
        // A tall layout gives every row a child view; children are indexed from the first visible
        // position.
        list.layout(0, 0, 480, 100000);
        list.performItemClick(list.getChildAt(onAir - list.getFirstVisiblePosition()), onAir, list.getAdapter().getItemId(onAir));
        // The tap started WatchNowActivity; its intent is kept to open the gate below.
        Intent watch = shadowOf(main).getNextStartedActivity();
        assertEquals(WatchNowActivity.class.getName(), watch.getComponent().getClassName());
        MenuItem item = openRowMenu(list, onAir).findItem(R.id.menu_watch_now);
        // The Watch item is shown for the on-air row.
        assertTrue(item.isVisible());
        clickRowMenuItem(item);
        assertEquals(WatchNowActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Opens the gate with the same intent the row tap produced.
        WatchNowActivity gate = TestServer.open(WatchNowActivity.class, watch);
        shadowOf(Looper.getMainLooper()).idle();
        // The gate finishes at once, cancelled, and says that a provider is required.
        assertTrue(gate.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
        assertEquals(mApp.getString(R.string.watch_live_provider_required), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A day list made from the day's date string shows and syncs that day.
     */
    @Test
    public void dayListFromADateStringShowsThatDay() throws Exception {
        FragmentActivity main = TestServer.open(MainActivity.class,
                MainActivity.getIntent(mApp, mApp.getString(R.string.title_schedule)));
        TestServer.runStartedServices(mApp);
        String day = Schedule.getYYYYMMDDFromMilli(today());
        // The day is given as the yyyymmdd string made from today's midnight.
        OnTVListFragment list = OnTVListFragment.getInstance(day);
        // Running the pending transaction now makes the fragment's view exist for the check below.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, list).commit();
        main.getSupportFragmentManager().executePendingTransactions();

        assertEquals(Schedule.getScheduleHeaderDateFromMilli(today()),
                ((TextView) list.getView().findViewById(R.id.textViewAirDate)).getText().toString());
        // The sync the fragment starts carries the same date string.
        assertEquals(day, shadowOf(mApp).getNextStartedService().getStringExtra(RevoltSyncService.EXTRA_SCHEDULE_START_DATE));
    }

    @Test
    public void pastProgrammesAndMissingIdsAreIgnored() throws Exception {
        syncToday();
        // The earliest programme that has already aired, since ids() orders by air time.
        long past = ids("air_time < ?", System.currentTimeMillis()).get(0);

        // Toggling a past programme must not turn its reminder on.
        toggle(past);
        TestServer.runStartedServices(mApp);
        // An ACTION_SCHEDULE start with no schedule id at all.
        mApp.startService(new Intent(mApp, ReminderService.class).setAction(ReminderService.ACTION_SCHEDULE));
        TestServer.runStartedServices(mApp);

        // Neither start left a reminder flag or an alarm behind.
        assertEquals(0, reminder(past));
        assertEquals(0, mAlarms.getScheduledAlarms().size());
    }

    @Test
    public void firedReminderNotifiesAndOpensTheSchedule() throws Exception {
        syncToday();
        // Future programmes in air-time order.
        List<Long> future = ids("air_time > ?", System.currentTimeMillis());
        // Reminders go on for the first and third future programmes.
        toggle(future.get(0));
        toggle(future.get(2));
        TestServer.runStartedServices(mApp);
        // switching off leaves its alarm set; the notification is then withheld
        toggle(future.get(1));
        // The second is toggled on and then off again.
        toggle(future.get(1));
        TestServer.runStartedServices(mApp);

        // Sends every captured alarm's PendingIntent, including the one left for the switched-off
        // programme, then runs what they start.
        for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            alarm.operation.send();
        }
        TestServer.runStartedServices(mApp);

        List<Notification> posted = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Two notifications: none for the programme whose reminder was switched off.
        assertEquals(2, posted.size());
        // The order in which notifications are posted is not fixed, so the pair is swapped if the
        // first is not the first programme's.
        Notification first = posted.get(0), other = posted.get(1);
        if (!mApp.getString(R.string.notification_title, title(future.get(0))).equals(first.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
            first = posted.get(1);
            other = posted.get(0);
        }
        assertEquals(mApp.getString(R.string.notification_title, title(future.get(0))),
                first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(mApp.getString(R.string.notification_title, title(future.get(2))),
                other.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved in the notification's content PendingIntent opens MainActivity on the
        // schedule.
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        FragmentActivity main = TestServer.open(MainActivity.class, open);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof OnTVFragment);

        // tapping one reminder leaves the other one able to open the app
        first.contentIntent.send();
        // Each send must record its own start of MainActivity, so two are read back below.
        other.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootReArmsOnlyFutureReminders() throws Exception {
        syncToday();
        long future = ids("air_time > ?", System.currentTimeMillis()).get(0);
        long past = ids("air_time < ?", System.currentTimeMillis()).get(0);
        toggle(future);
        TestServer.runStartedServices(mApp);
        // Sets the past row's flag straight in the provider, bypassing the service, so the boot
        // pass finds a past programme flagged.
        ContentValues on = new ContentValues();
        on.put(RevoltContract.Schedules.COLUMN_NAME_REMINDER, 1);
        mApp.getContentResolver().update(uri(past), on, null, null);
        // Takes the toggle's alarm off the shadow's list, so only alarms armed at boot are
        // counted.
        mAlarms.getNextScheduledAlarm();

        // Sends the boot broadcast, then runs the services it starts.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestServer.runStartedServices(mApp);

        // One alarm, for the future programme; the flagged past one gets none.
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        assertEquals(airTime(future) - TEN_MINUTES, mAlarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    private ListView todaysList(FragmentActivity main) throws Exception {
        // The schedule fragment holds the day pages as child fragments.
        Fragment onTV = main.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // Today's page is recognised by its header, formatted the way the page formats its air
        // date.
        String header = Schedule.getScheduleHeaderDateFromMilli(today());
        // The child list may hold null entries, which are skipped.
        for (Fragment day : onTV.getChildFragmentManager().getFragments()) {
            if (day != null && header.contentEquals(((TextView) day.getView().findViewById(R.id.textViewAirDate)).getText())) {
                return (ListView) day.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no page for today");
    }

    /**
     * Taps the row's menu button, as the user would, and returns the popup's menu.
     */
    private static android.view.Menu openRowMenu(ListView list, int position) {
        // Lays out the list so the row has a child view with a menu button to tap.
        list.layout(0, 0, 480, 100000);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.imageViewMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        return popup.getMenu();
    }

    private void clickRowMenuItem(MenuItem item) throws Exception {
        // Invokes the listener the fragment set on the popup, as a tap on the item would, then
        // runs the services it started.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
        TestServer.runStartedServices(mApp);
    }

    private void syncToday() throws Exception {
        // Syncs the schedule starting from today's date string, without any screen.
        mApp.startService(new Intent(mApp, RevoltSyncService.class).setAction(RevoltSyncService.SERVICE_ACTION_SYNC_SCHEDULE)
                .putExtra(RevoltSyncService.EXTRA_SCHEDULE_START_DATE, Schedule.getYYYYMMDDFromMilli(today())));
        TestServer.runStartedServices(mApp);
    }

    /**
     * What the row menu's Remind item starts.
     */
    private void toggle(long id) {
        // Only starts the service; callers run it with runStartedServices.
        mApp.startService(new Intent(mApp, ReminderService.class).setAction(ReminderService.ACTION_SCHEDULE)
                .putExtra(ReminderService.EXTRA_SCHEDULE_ID, id));
    }

    private static long today() {
        // Today's local midnight, in the default time zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static android.net.Uri uri(long id) {
        return ContentUris.withAppendedId(RevoltContract.Schedules.CONTENT_ID_URI_BASE, id);
    }

    private List<Long> ids(String selection, long time) {
        List<Long> ids = new java.util.ArrayList<Long>();
        // One time value fills the single placeholder; results are ordered by air time, ascending.
        Cursor c = mApp.getContentResolver().query(RevoltContract.Schedules.CONTENT_URI, new String[]{RevoltContract.Schedules._ID},
                selection, new String[]{String.valueOf(time)}, "air_time");
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private int rows(String selection, long from, long to) {
        // Two time values fill the placeholders of a range selection.
        Cursor c = mApp.getContentResolver().query(RevoltContract.Schedules.CONTENT_URI, null, selection,
                new String[]{String.valueOf(from), String.valueOf(to)}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private String column(long id, String column) {
        // Reads the column of one row by its id and returns it as a string; the callers below
        // parse it.
        Cursor c = mApp.getContentResolver().query(uri(id), new String[]{column}, null, null, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    private int reminder(long id) {
        // The reminder flag, 1 when set and 0 when cleared, as the tests above compare it.
        return Integer.parseInt(column(id, RevoltContract.Schedules.COLUMN_NAME_REMINDER));
    }

    private long airTime(long id) {
        return Long.parseLong(column(id, RevoltContract.Schedules.COLUMN_NAME_AIR_TIME));
    }

    private String title(long id) {
        return column(id, RevoltContract.Schedules.COLUMN_NAME_TITLE);
    }
}
