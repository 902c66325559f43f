/*
 * Binds TV schedule rows from a cursor into list items, choosing between an on-air layout and a
 * default layout by comparing the current time with each row's air time and run time. The same
 * time check drives three things: newView's layout choice, bindView's extra on-air work
 * (background color and an image load with a progress bar), and isEnabled, so only the currently
 * airing row is clickable. Each row's menu icon forwards the row's id, title, teaser, air time,
 * reminder flag and on-air flag to a listener set through setListener.
 */
package tv.revolt.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.model.Schedule;
import tv.revolt.android.util.LogWrap;

public class OnTVAdapter extends CursorAdapter {

	/**
	 * View type values must stay within 0 to getViewTypeCount() - 1, since the list recycles views
	 * per type.
	 */
	public final static int ITEM_TYPE_ON_AIR = 1;
	private final static int ITEM_TYPE_DEFAULT = 0;

	private LayoutInflater inflater;

	private static final String TAG = "ScheduleAdapter";
	private SimpleDateFormat mDateFormatTime;
	private ScheduleMenuListener mListener;

	public OnTVAdapter(Context context) {
		// Passes a null cursor, so the adapter reports no rows until a cursor is supplied.
		super(context, null, 0);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Formats hour:minute without an AM/PM marker, in the device's default time zone taken
		// from a fresh Calendar.
		mDateFormatTime = new SimpleDateFormat("h:mm", Locale.US);
		Calendar cal = Calendar.getInstance(); //resets a calendar to now
		TimeZone tz = cal.getTimeZone();
		mDateFormatTime.setTimeZone(tz);
	}

	public void setListener(ScheduleMenuListener listener) {
		this.mListener = listener;
	}

	/**
	 * Treats air_time as epoch milliseconds and run_time as minutes; a row is on air when now
	 * falls between start and start plus run time, with both ends inclusive. Example: air_time
	 * 1,000,000 and run_time 30 give an end of 1,000,000 + 1,800,000 = 2,800,000, so a current
	 * time of 2,800,000 still counts as on air and 2,800,001 does not.
	 */
	public int getItemViewType(Cursor cursor) {
		
		int itemType = ITEM_TYPE_DEFAULT;
		long airtime = cursor.getLong(cursor.getColumnIndexOrThrow(
				"air_time"));
		int runTime = cursor.getInt(cursor.getColumnIndexOrThrow(
				"run_time"));
		long estimatedProgramEndTime = airtime + (runTime * 60 * 1000);
		if (System.currentTimeMillis() >= airtime && System.currentTimeMillis() <= estimatedProgramEndTime) {
			itemType = ITEM_TYPE_ON_AIR;
		}
		
		return itemType;
	}
	
	/**
	 * Returning false makes the list ask isEnabled for each row.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * Only the airing row can be selected; past and upcoming rows are disabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == ITEM_TYPE_ON_AIR;
	}
	
	@Override
	public int getItemViewType(int position) {
		// getItem moves the adapter's cursor to the position and returns it, so the cursor-based
		// check reads that row.
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}
	
	@Override
	public int getViewTypeCount() {
		// Two layouts: default (0) and on air (1).
		return 2;
	}
	
	@Override
	public void bindView(final View view, Context context, Cursor cursor) {

		// Values are copied into final locals before the click listener is created, because the
		// cursor later moves to other rows and the handler must still report this row's data.
		final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		final long airtime = cursor.getLong(cursor.getColumnIndexOrThrow(
				"air_time"));
		final String title = cursor.getString(cursor.getColumnIndexOrThrow(
						"title"));
		final String teaser = cursor.getString(cursor.getColumnIndexOrThrow(
						"teaser"));
		String rating = cursor.getString(cursor.getColumnIndexOrThrow(
						"rating"));
		cursor.getString(cursor.getColumnIndexOrThrow(
				"programmingid"));
		int runTime = cursor.getInt(cursor.getColumnIndexOrThrow(
				"run_time"));
		String mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow(
				"media_url"));
		final boolean reminderSet = (cursor.getInt(cursor.getColumnIndexOrThrow(
				"reminder")) == 1);
		
		TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		final ViewGroup relativeLayoutSchedule = (ViewGroup) view.findViewById(R.id.relativeLayoutSchedule);
		final ImageView imageViewMenu = (ImageView) view.findViewById(R.id.imageViewMenu);
		final boolean isOnAir = (getItemViewType(cursor) == ITEM_TYPE_ON_AIR);
		
		imageViewMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks are ignored until setListener has been called.
				if (mListener != null) {
					mListener.onPopupMenuClicked(imageViewMenu, id, title, teaser,
							airtime, reminderSet, isOnAir);
				}
			}
		});

		// Only on-air rows get the highlighted background, the "on now" label, the title overlay
		// and the background image; default rows skip this block.
		switch (getItemViewType(cursor)) {
		case ITEM_TYPE_ON_AIR:
			relativeLayoutSchedule.setBackgroundColor(context.getResources()
					.getColor(R.color.ontv_onair_background));
			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			final ImageView imageViewImageOnAirBackground = (ImageView) view.findViewById(R.id.imageViewImageOnAirBackground);
			TextView textViewOnRevoltNow = (TextView) view.findViewById(R.id.textViewOnRevoltNow);
			TextView textViewOnAirTitle = (TextView) view.findViewById(R.id.textViewOnAirTitle);
			textViewOnRevoltNow.setVisibility(View.VISIBLE);
			textViewOnAirTitle.setText(title);
			LogWrap.d(TAG, "url: " + RevoltApplication.getInstance().getImageUrl(mediaUrl));
			// The progress bar is hidden whether the image loads or fails; on failure the logo
			// drawable is shown instead.
			Picasso.with(context).load(RevoltApplication.getInstance().getImageUrl(mediaUrl))
			.error(R.drawable.revolt_tv_logo).into(imageViewImageOnAirBackground,
					new Callback() {

						@Override
						public void onSuccess() {
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
							progressBar.setVisibility(View.GONE);
						}
			});
			break;
		}

		// These views are looked up for both row types, so both layouts must define them.
		TextView textViewTime = (TextView) view.findViewById(R.id.textViewTime);
		TextView textViewTeaser = (TextView) view.findViewById(R.id.textViewTeaser);
		TextView textViewMeta = (TextView) view.findViewById(R.id.textViewMeta);
		
		textViewTime.setText(Schedule.getAirdateFormattedAsHour(airtime));
		textViewMeta.setText(context.getString(R.string.schedule_meta, rating, runTime));
		textViewTeaser.setText(teaser);

		textViewTitle.setText(title);
		// Only "pm" in any case from Schedule selects the PM color; any other value, including
		// null, gets the AM color.
		if ("pm".equalsIgnoreCase(Schedule.getAMPMFromMilli(airtime))) {
			textViewTime.setBackgroundColor(context.getResources()
					.getColor(R.color.ontv_time_pm));
		} else {
			textViewTime.setBackgroundColor(context.getResources()
					.getColor(R.color.ontv_time_am));
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		View view;
		switch (getItemViewType(cursor)) {
		case ITEM_TYPE_ON_AIR:
			view = inflater.inflate(R.layout.item_schedule_onair, parent, false);
			break;
		default:
			view = inflater.inflate(R.layout.item_schedule, parent, false);
			break;
		}
		
        return view;
	}
	
	/**
	 * Receives the menu icon as the anchor view plus the row's data captured at bind time.
	 */
	public interface ScheduleMenuListener {
		public void onPopupMenuClicked(View v, long itemId, String title,
				String teaser, long airTime, boolean reminderSet, boolean onAir);
	}

}
