/*
 * Pages through 100 days of schedule centered on today, giving each page a list fragment keyed by
 * that day's local midnight in milliseconds. The pager also formats the same day as yyyy-MM-dd for
 * callers that need a date string. Both methods build their date through buildCalendarForPosition,
 * so a page and its date string always agree.
 */
package tv.revolt.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tv.revolt.android.fragment.OnTVListFragment;

public class OnTVDayPagerAdapter extends FragmentStatePagerAdapter {

	public static int MAX_DAY_ALLOWED = 100;

	public OnTVDayPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Calendar c = buildCalendarForPosition(position);
		return OnTVListFragment.getInstance(c.getTimeInMillis());
	}


	private Calendar buildCalendarForPosition(int position) {
		// Position 50 is today; position 47 is three days earlier and 99 is 49 days later.
		// Calendar is lenient by default, so a day-of-year past the year's end or below 1 rolls
		// into the adjacent year.
		int center = MAX_DAY_ALLOWED / 2;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + (position - center));
		c.set(Calendar.HOUR_OF_DAY, 0); //set hours to 0
	    c.set(Calendar.MINUTE, 0); // set minutes to 0
	    c.set(Calendar.SECOND, 0); //set seconds to 0
	    c.set(Calendar.MILLISECOND, 0); //set milliseconds to 0
		return c;
	}
	
	@Override
	public int getCount() {
		return MAX_DAY_ALLOWED;
	}
	
	public String getDateForPosition(int position) {
		Calendar c = buildCalendarForPosition(position);
		SimpleDateFormat formatScheduleDays = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date d = c.getTime();
		return formatScheduleDays.format(d);
	}
}
