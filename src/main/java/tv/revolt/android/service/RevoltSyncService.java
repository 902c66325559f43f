/*
 * Runs each request intent on the IntentService worker thread and dispatches on its action to one
 * of several sync jobs: the main feed, news, social, schedule, video gallery, search, or a single
 * article or video. Each job fetches data through the client returned by getApi, turns the results
 * into ContentProviderOperation inserts and deletes, and applies them as one batch under
 * RevoltContract.AUTHORITY. Progress and errors go to listeners as local broadcasts of
 * INTENT_EVENT carrying EXTRA_STATE. The timed sync actions share mSharedPrefs, which records the
 * last sync time for each job so that repeat requests within SYNC_AGE are skipped. onCreate must
 * run before any intent is handled, because it creates both the date formatter and the
 * preferences.
 */
package tv.revolt.android.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.RetrofitError;

import tv.revolt.android.RevoltApplication;
import tv.revolt.android.RevoltClient;
import tv.revolt.android.RevoltClient.Revolt;
import tv.revolt.android.fragment.FilterTheFeedDialogFragment;
import tv.revolt.android.fragment.FilterTheFeedDialogFragment.Filter;
import tv.revolt.android.model.Feed;
import tv.revolt.android.model.FeedMediaItem;
import tv.revolt.android.model.Media;
import tv.revolt.android.model.RevoltFeedItem;
import tv.revolt.android.model.Schedule;
import tv.revolt.android.model.Video;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.provider.RevoltProvider;
import tv.revolt.android.util.LogWrap;

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so this
 * service's own handlers never run against the fields below at the same time.
 */
public class RevoltSyncService extends IntentService {

	private static final String TAG = "RevoltSyncService";
	/**
	 * Item count requested per call for the feed endpoints and search; the catch-up loop in
	 * syncTheFeed advances by the number of items actually returned, not by this value.
	 */
	private static final int FETCH_LIMIT = 50;
	/**
	 * Freshness window for checkIfShouldSync: a job last synced at 10:00 and asked again at 10:40
	 * is skipped, because 10:00 plus one hour is still after 10:40.
	 */
	private static final long SYNC_AGE = 1 * DateUtils.HOUR_IN_MILLIS;
	/**
	 * Action of every local broadcast sent by broadcastFeedSyncStatus; receivers read the state
	 * string from EXTRA_STATE.
	 */
	public static final String INTENT_EVENT = "tv.revolt.android.revoltsyncservice";

	/**
	 * onHandleIntent reads both of these extras for every action; a forced or paged request
	 * bypasses the SYNC_AGE check.
	 */
	public static final String EXTRA_THEFEED_FORCE_SYNC = "force_sync";
	public static final String EXTRA_THEFEED_OFFSET = "offset";

	public static final String EXTRA_FEED_ID = "feed_id";
	public static final String EXTRA_NOTIFY_URI = "notify_uri";
	public static final String EXTRA_FEED_CONTENT_TYPE = "feed_content_type";

	/**
	 * onHandleIntent parses these with the pattern yyyy-MM-dd in the default time zone, and passes
	 * a start value that fails to parse on to the API unchanged.
	 */
	public static final String EXTRA_SCHEDULE_START_DATE = "startDate"; // ISO-8601 date
	public static final String EXTRA_SCHEDULE_END_DATE = "endDate"; // ISO-8601 date

	public static final String EXTRA_SEARCH_TERM = "search_term";

	/**
	 * Values sent under EXTRA_STATE; network failures and all other RetrofitErrors are reported as
	 * the two distinct error states.
	 */
	public static final String EXTRA_STATE = "service_state";
	public static final String STATE_SYNC_NO_NETWORK = "sync_no_network";
	public static final String STATE_SYNC_PARSE_ERROR = "sync_parse_error";
	public static final String STATE_SYNC_FEED_START = "sync_feed_start";
	public static final String STATE_SYNC_FEED_STOP = "sync_feed_stop";
	/**
	 * Compared with equalsIgnoreCase against the intent action in onHandleIntent.
	 */
	public static final String SERVICE_ACTION_SYNC_FEED_SOCIAL = "sync_feed_social";
	public static final String SERVICE_ACTION_SYNC_FEED_NEWS = "sync_feed_news";
	public static final String SERVICE_ACTION_SYNC_THEFEED = "sync_feed";
	public static final String SERVICE_ACTION_SYNC_SCHEDULE = "sync_schedule";
	public static final String SERVICE_ACTION_SEARCH_FEED = "search_feed";
	public static final String SERVICE_ACTION_SYNC_VIDEO_GALLERY = "sync_video_gallery";
	public static final String SERVICE_ACTION_GET_ARTICLE = "get_article";
	public static final String SERVICE_ACTION_GET_VIDEO_GALLERY_ITEM = "get_video_gallery_item";

	/**
	 * Each PREF_ key holds the epoch millis of that job's last sync; a missing key reads as 0,
	 * which counts as stale.
	 */
	public static final String REVOLT_SYNC_PREFS = "revolt_sync_prefs";
	public static final String PREF_SOCIAL_SYNC = "social_sync";
	public static final String PREF_NEWS_SYNC = "news_sync";
	public static final String PREF_THEFEED_SYNC = "thefeed_sync";
	public static final String PREF_VIDEO_SYNC = "video_sync";

	/**
	 * Built in onCreate and used only by getDateStringAsMilli to turn API date strings into epoch
	 * millis.
	 */
	private SimpleDateFormat mISO8601Local;

	/**
	 * Protected and filled by initPrefs so subclasses can point the sync timestamps at other
	 * storage.
	 */
	protected SharedPreferences mSharedPrefs;

	/**
	 * The platform creates services through this no-argument constructor; the name passed up
	 * becomes the worker thread's name.
	 */
	public RevoltSyncService() {
		super("RevoltSyncService");
	}

	public RevoltSyncService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The '.000Z' part is quoted literal text, so only strings with exactly zero milliseconds
		// and a trailing Z parse; setting UTC makes that literal Z mean what it says.
		mISO8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
		mISO8601Local.setTimeZone(TimeZone.getTimeZone("UTC"));

		initPrefs();

	}

	/**
	 * Overridable hook; whatever it assigns must be ready before onHandleIntent reaches
	 * setLastSyncTimeForKey or checkIfShouldSync.
	 */
	protected void initPrefs() {
		LogWrap.d(TAG, "initPrefs");
		mSharedPrefs = getSharedPreferences(REVOLT_SYNC_PREFS, Context.MODE_PRIVATE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			boolean forceSync = intent.getBooleanExtra(EXTRA_THEFEED_FORCE_SYNC, false);
			int pagingOffset = intent.getIntExtra(EXTRA_THEFEED_OFFSET, 0);

			String action = intent.getAction();
			if (SERVICE_ACTION_SYNC_THEFEED.equalsIgnoreCase(action)) {
				// Syncs when the last sync is older than SYNC_AGE, or when paging (nonzero
				// offset), or when forced. syncTheFeed reports RetrofitErrors through broadcasts
				// instead of throwing, so the timestamp below is written after any attempt that
				// gets this far.
				if (checkIfShouldSync(PREF_THEFEED_SYNC) || ( pagingOffset != 0 || forceSync ) ) {
					// May be null when the caller sent no filter, which syncTheFeed treats like
					// Filter.ALL.
					FilterTheFeedDialogFragment.Filter contentType = (Filter) intent
							.getSerializableExtra(EXTRA_FEED_CONTENT_TYPE);
					// Only the main feed passes grabHero as true, so only this path stores the
					// hero item under the Hero uri.
					syncTheFeed(RevoltContract.Feed.getContentUri("Feed"), pagingOffset, true, contentType,
							forceSync);
					setLastSyncTimeForKey(PREF_THEFEED_SYNC);
				}
			} else if (SERVICE_ACTION_SYNC_FEED_NEWS.equalsIgnoreCase(action)) {

				if (checkIfShouldSync(PREF_NEWS_SYNC) || ( pagingOffset != 0 || forceSync )) {
					// News and social go through the overload with no hero and no filter;
					// getAppropriateFeed picks their content type from the uri.
					syncTheFeed(RevoltContract.Feed.getContentUri("News"), pagingOffset, forceSync);
					setLastSyncTimeForKey(PREF_NEWS_SYNC);
				}
			} else if (SERVICE_ACTION_SYNC_FEED_SOCIAL.equalsIgnoreCase(action)) {

				if (checkIfShouldSync(PREF_SOCIAL_SYNC) || ( pagingOffset != 0 || forceSync )) {
					syncTheFeed(RevoltContract.Feed.getContentUri("Social"), pagingOffset, forceSync);
					setLastSyncTimeForKey(PREF_SOCIAL_SYNC);
				}
			} else if (SERVICE_ACTION_SYNC_SCHEDULE.equalsIgnoreCase(action)) {
				// make sure to pare time down to start of day.
				SimpleDateFormat formatScheduleDays = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

				// Window worked for today D: with no extras, start is D-1 and end is D+3. With
				// only a start S, it is S-1 to S+3. With both, it is S-1 to E. Only the start is
				// shifted back a day.
				String startDate = null, endDate = null;
				if (intent.hasExtra(EXTRA_SCHEDULE_START_DATE)) {
					startDate = intent.getStringExtra(EXTRA_SCHEDULE_START_DATE);
					LogWrap.l("Requesting " + startDate);
				}

				if (intent.hasExtra(EXTRA_SCHEDULE_END_DATE)) {
					endDate = intent.getStringExtra(EXTRA_SCHEDULE_END_DATE);
				}

				Calendar cal;
				Date tempDate;
				if (startDate == null) {
					Date today = new Date();
					startDate = formatScheduleDays.format(today);
				}

				if (endDate == null) {
					cal = Calendar.getInstance();
					// Reads the start extra again rather than startDate, so the default end is
					// three days after the caller's start and not after today.
					if (intent.hasExtra(EXTRA_SCHEDULE_START_DATE)) {
						try {
							tempDate = formatScheduleDays.parse(intent.getStringExtra(EXTRA_SCHEDULE_START_DATE));
							cal.setTime(tempDate);
							cal.add(Calendar.DAY_OF_YEAR, 3);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else {
						tempDate = new Date();
						cal.setTime(tempDate);
						cal.add(Calendar.DAY_OF_YEAR, 3);
					}

					endDate = formatScheduleDays.format(cal.getTime());
				}

				// startDate is non-null here because the default was filled in above; this step
				// moves it one day earlier.
				if (startDate != null) {
					try {
						tempDate = formatScheduleDays.parse(startDate);
						cal = Calendar.getInstance();
						cal.setTime(tempDate);

						cal.add(Calendar.DAY_OF_YEAR, -1);
						startDate = formatScheduleDays.format(cal.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				syncSchedule(startDate, endDate);
			} else if (SERVICE_ACTION_GET_ARTICLE.equalsIgnoreCase(action)) {
				// catch retrofit errors here.
				try {
					// Fetches one item by EXTRA_FEED_ID and passes FeedContent.CONTENT_URI as the
					// feed uri, so processFeedItem's id row and content row both target that uri.
					RevoltClient.Revolt api = getApi();
					RevoltFeedItem item = api.getFeedItem(intent.getStringExtra(EXTRA_FEED_ID));

					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					processFeedItem(RevoltContract.FeedContent.CONTENT_URI, operations, item, false, null);
					applyBatchOperations(operations);
				} catch (RetrofitError error) {

				}

			} else if (SERVICE_ACTION_GET_VIDEO_GALLERY_ITEM.equalsIgnoreCase(action)) {
				try {
					RevoltClient.Revolt api = getApi();
					// Stores one video as a single insert into the Video uri; as with articles, a
					// RetrofitError is dropped without an error broadcast.
					Video item = api.getMediaInfo(intent.getStringExtra(EXTRA_FEED_ID));

					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					processVideoItem(operations, item);
					applyBatchOperations(operations);
				} catch (RetrofitError error) {

				}

			} else if (SERVICE_ACTION_SYNC_VIDEO_GALLERY.equalsIgnoreCase(action)) {
				// Same gate as the feeds, keyed by PREF_VIDEO_SYNC; paging and forcing skip the
				// age check.
				if (checkIfShouldSync(PREF_VIDEO_SYNC) || ( pagingOffset != 0 || forceSync )) {
					syncVideos(pagingOffset, forceSync);
					setLastSyncTimeForKey(PREF_VIDEO_SYNC);
				}

			} else if (SERVICE_ACTION_SEARCH_FEED.equalsIgnoreCase(action)) {
				// Search has no SYNC_AGE gate and records no sync time; each request hits the API.
				handleSearch(intent.getStringExtra(EXTRA_SEARCH_TERM), pagingOffset);
			} else {
				LogWrap.d(TAG, "Unknown sync action requested: " + action);
			}
		}
	}

	/**
	 * commit writes synchronously on the worker thread; its boolean result is not checked.
	 */
	protected void setLastSyncTimeForKey(String key) {
		mSharedPrefs.edit().putLong(key, System.currentTimeMillis()).commit();
	}

	/**
	 * Returns true when the key was never written: 0 plus one hour is long past, so the job runs.
	 */
	private boolean checkIfShouldSync(String key) {
		long now = System.currentTimeMillis();
		boolean sync = true;

		long lastSyncTime = getLastSyncTimeForKey(key);

		if ( (lastSyncTime + SYNC_AGE) > now) {
			LogWrap.d(TAG, "Synced " + DateUtils.getRelativeTimeSpanString(lastSyncTime) + ". Aborting.");
			sync = false;
		}

		return sync;
	}

	protected long getLastSyncTimeForKey(String key) {
		return mSharedPrefs.getLong(key, 0);
	}

	/**
	 * The video API pages by page number with 15 items per page, unlike the feeds, which use item
	 * offsets. An offset of 0 or 1 both take the first-page path. On that path, unless forced, the
	 * newest stored feed_id is recorded, rows older than a week are removed, and later pages are
	 * fetched until that id reappears.
	 */
	private void syncVideos(final int startOffset, boolean forceSync) {
		int pagingOffset = startOffset;
		if (pagingOffset == 0) {
			pagingOffset = 1;
		}

		RevoltClient.Revolt api = getApi();
		try {
			String latestFeedId = null;
			int videoPageSize = 15;
			// Starts true so the catch-up loop runs only when the first-page path finds a stored
			// newest id.
			boolean hasCaughtUpToLastFeedId = true;

			if (pagingOffset == 1) {
				if (!forceSync) {
					Cursor lastItemInDB = getContentResolver().query(RevoltContract.Video.CONTENT_URI,
							new String[] { "feed_id", "start_date" }, null, null,
							"start_date DESC LIMIT 1");

					// An empty table makes moveToFirst return false, leaving latestFeedId null.
					if (lastItemInDB.moveToFirst()) {
						latestFeedId = lastItemInDB.getString(lastItemInDB
								.getColumnIndex("feed_id"));
					}
					lastItemInDB.close();

					// The cutoff is concatenated into a subquery on the Video table's start_date,
					// which holds the epoch millis written by processVideoItem.
					long aWeekAgo = System.currentTimeMillis() - (7 * DateUtils.DAY_IN_MILLIS);
					int deleted = getContentResolver().delete(
							RevoltContract.Video.CONTENT_URI,
							"feed_id IN ( SELECT feed_id FROM Video WHERE start_date <= " + aWeekAgo + ")", null);
					LogWrap.d(TAG, "Deleted " + deleted + " items.");

					if (latestFeedId == null) {
						hasCaughtUpToLastFeedId = true;
					} else {
						hasCaughtUpToLastFeedId = false;
					}
				}
			} else {
				/**
				 * fetch it appropriately. If you're paging, we've already
				 * deleted out the old content, so we basically need to count
				 * the number of items in the database, and then set the
				 * pagingOffset accordingly. If the feed is updated while the
				 * user is paging, they could see content twice. The important
				 * thing is that they see ALL the content. Alternatively, we
				 * could auto-requery up the chain to make sure we catch
				 * ourselves up until the last request, but that seems silly.
				 */
				Cursor cursor = getContentResolver().query(RevoltContract.Video.CONTENT_URI, new String[] { "_id" },
						null, null, null);
				if (cursor != null) {
					int currentFeedCount = cursor.getCount();
					// Converts the stored row count to the next page number: 37 rows gives 37 / 15
					// = 2 with integer division, so page 3 is requested.
					pagingOffset = (currentFeedCount / videoPageSize) + 1;
					LogWrap.d(TAG, "overriding pagination offset to " + pagingOffset + " for "
							+ RevoltContract.Video.CONTENT_URI);
					cursor.close();
				}
			}

			ArrayList<Video> gallery = api.getVideos(pagingOffset, videoPageSize);
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			// Put first in the batch, so the whole Video table is emptied before this batch's
			// inserts run; applyBatch executes operations in list order.
			if (forceSync) {
				LogWrap.l("Force Sync - clear out content provider for " + RevoltContract.Video.CONTENT_URI);
				operations.add(ContentProviderOperation.newDelete(
						RevoltContract.Video.CONTENT_URI).build());
			}

			for (int x = 0; x < gallery.size(); x++) {
				Video videoItem = gallery.get(x);
				processVideoItem(operations, videoItem);

				// Ids are compared without regard to case; a match means every newer item has now
				// been queued.
				if (latestFeedId != null
						&& videoItem.getId().equalsIgnoreCase(latestFeedId)) {
					LogWrap.d(TAG,
							"found latest feed id in first request, we are caught up. "
									+ latestFeedId);
					hasCaughtUpToLastFeedId = true;
				}
			}

			// we are not finished if this is not true. Loop infinitely until we
			// are, up to X tries.
			if (!hasCaughtUpToLastFeedId) {
				LogWrap.d(TAG, "Need to catch the content provider up to the feed.  Begin. " + latestFeedId);
			}

			int numTries = 0;
			pagingOffset = 2;
			// Resumes at page 2 and stops at the first of numTries reaching 5 or the page passing
			// 5. Because both advance together, the page limit is hit first: pages 2, 3, 4 and 5
			// are fetched, then page 6 ends the loop after four extra requests.
			while (!hasCaughtUpToLastFeedId) {
				if (numTries >= 5 || pagingOffset > 5) {
					LogWrap.d(TAG, "Took too many attempts to catch up.  Aborting.");
					break;
				}

				LogWrap.d(TAG, "going for page " + (numTries + 1) + "...");
				gallery = api.getVideos(pagingOffset, videoPageSize);

				for (Video one : gallery) {
					processVideoItem(operations, one);
					if (latestFeedId != null
							&& one.getId().equalsIgnoreCase(latestFeedId)) {
						LogWrap.d(TAG,
								"found latest feed id in first request, we are caught up. "
										+ latestFeedId);
						hasCaughtUpToLastFeedId = true;
					}
				}

				pagingOffset++;
				numTries++;
			}

			// One batch covers every page fetched, so nothing is written until all requests
			// finish; a RetrofitError on any page skips this call and stores nothing.
			applyBatchOperations(operations);

		} catch (RetrofitError error) {
			// Retrofit marks I/O failures as network errors; every other RetrofitError, such as a
			// conversion failure, is reported as a parse error.
			if (error.isNetworkError()) {
				broadcastFeedSyncStatus(STATE_SYNC_NO_NETWORK);
			} else {
				broadcastFeedSyncStatus(STATE_SYNC_PARSE_ERROR);
			}
		}
	}

	/**
	 * Only appends one insert to the caller's list; the caller decides when the batch is applied.
	 */
	public void processVideoItem(ArrayList<ContentProviderOperation> operations, Video videoItem) {

		ContentProviderOperation.Builder pendingOperation = ContentProviderOperation
				.newInsert(RevoltContract.Video.CONTENT_URI)
				.withValue("feed_id", videoItem.getId())
				.withValue("title", videoItem.getTitle())
				.withValue("teaser", videoItem.getTeaser())
				.withValue("start_date", videoItem.getStartDateMilli())
				.withValue("creator", videoItem.getCreator())
				.withValue("media_url", videoItem.getLink())
				.withValue("media_format_type", videoItem.getMediaFormatType())
				.withValue("duration", videoItem.getDuration())
				.withValue("poster", videoItem.getPosterLink())
				.withValue("thumbnail", videoItem.getThumbLink())
				.withValue("views", videoItem.getViews());

		operations.add(pendingOperation.build());
	}

	/**
	 * Inserts every returned schedule entry, then appends one delete that removes stored entries
	 * airing within the returned range whose programmingid is no longer listed. With three items
	 * airing at 100, 200 and 300, the delete covers air_time between 100 and 300 with
	 * "programmingid NOT IN (?,?,?)".
	 */
	private void syncSchedule(String startDate, String endDate) {
		LogWrap.d(TAG, "syncSchedule");
		RevoltClient.Revolt api = getApi();
		try {
			
			ArrayList<Schedule> schedule = api.getSchedule(startDate, endDate);
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			StringBuilder deleteOperationList = new StringBuilder();
			ArrayList<String> deleteOperationArgs = new ArrayList<String>();
			long windowStart = -1, windowEnd = -1;
			Schedule scheduleItem;
			for (int x = 0; x < schedule.size(); x++) {
				scheduleItem = schedule.get(x);
				// The window's bounds come from the first and last items in response order.
				if (x == 0) {
					windowStart = scheduleItem.getAirTimeMilli();
				} else if (x == schedule.size() - 1) {
					windowEnd = scheduleItem.getAirTimeMilli();
				}
				// One '?' per item, with a comma after every item but the last, matching
				// deleteOperationArgs one for one: three items give "?,?,?".
				deleteOperationList.append('?');
				deleteOperationArgs.add(String.valueOf(scheduleItem.getProgrammingId()));
				if (x < schedule.size() - 1) {
					deleteOperationList.append(',');
				}

				// Only the first media entry's url is stored; an empty list leaves media_url null.
				List<FeedMediaItem> media = scheduleItem.getMedia();
				String mediaUrl = null;
				if (media.size() > 0) {
					FeedMediaItem mediaItem = media.get(0);
					mediaUrl = mediaItem.getMediaUrl();
					LogWrap.d(TAG, "media " + mediaUrl);
				}
				final Builder pendingOperation = ContentProviderOperation
						.newInsert(RevoltContract.Schedules.CONTENT_URI)
						.withValue("programmingid", scheduleItem.getProgrammingId())
						.withValue("showid", scheduleItem.getShowId())
						.withValue("title", scheduleItem.getTitle())
						.withValue("slug", scheduleItem.getSlug())
						.withValue("teaser", scheduleItem.getTeaser())
						.withValue("season", scheduleItem.getSeason())
						.withValue("rating_type_id", scheduleItem.getRatingTypeId())
						.withValue("rating", scheduleItem.getRating())
						.withValue("run_time", scheduleItem.getRunTime())
						.withValue("host_id", scheduleItem.getHostId())
						.withValue("user_type_id", scheduleItem.getUserTypeId())
						.withValue("user_type", scheduleItem.getUserType())
						.withValue("host", scheduleItem.getHost())
						.withValue("guest_id", scheduleItem.getGuestId())
						.withValue("guest", scheduleItem.getGuest())
						.withValue("guest", scheduleItem.getGuest())
						.withValue("air_time", scheduleItem.getAirTimeMilli())
						.withValue("media_url", mediaUrl);

				operations.add(pendingOperation.build());
			}
			
			// delete anything that doesn't match if it comes back.
			operations.add(ContentProviderOperation
					.newDelete(RevoltContract.Schedules.CONTENT_URI)
					.withSelection(
							"programmingid NOT IN (" + deleteOperationList + ") AND " 
					+ "air_time" + " BETWEEN " + windowStart + " AND " + windowEnd,
							deleteOperationArgs.toArray(new String[deleteOperationArgs.size()]))
					.build());

			applyBatchOperations(operations);
		} catch (RetrofitError error) {

			if (error.isNetworkError()) {
				broadcastFeedSyncStatus(STATE_SYNC_NO_NETWORK);
			} else {
				broadcastFeedSyncStatus(STATE_SYNC_PARSE_ERROR);
			}
		}
	}

	/**
	 * Protected so a subclass can supply another client; by default it comes from the application
	 * singleton.
	 */
	protected Revolt getApi() {
		RevoltApplication app = RevoltApplication.getInstance();
		return app.getRevoltClient();
	}

	/**
	 * Feed sync with no hero handling and no content filter.
	 */
	private void syncTheFeed(Uri feedUri, int pagingOffset, boolean forceSync) {
		syncTheFeed(feedUri, pagingOffset, false, null, forceSync);
	}

	private void syncTheFeed(Uri feedUri, int pagingOffset) {
		syncTheFeed(feedUri, pagingOffset, false, null, false);
	}

	/**
	 * Offsets count items, not pages. A first request (offset 0) that is not forced records the
	 * newest stored feed_id, drops content older than a week and then fetches more until that id
	 * reappears. A paged request replaces the offset with the number of rows already stored. A
	 * non-ALL filter turns off force sync, so a filtered view never empties the whole uri, and it
	 * narrows both the stored-row queries and the API call to one content type.
	 */
	private void syncTheFeed(Uri feedUri, int pagingOffset, boolean grabHero,
			Filter filter, boolean forceSync) {
		Log.d(TAG, "syncTheFeed " + feedUri);

		if (filter != null && filter != Filter.ALL) {
			forceSync = false;
		}

		// Offsets above 1000 do nothing at all, not even a start broadcast.
		if (pagingOffset <= 1000) {
			Feed theFeed = null;
			int theOffset = pagingOffset;
			// The matching stop broadcast is sent by applyBatchOperations.
			broadcastFeedSyncStatus(true);
			RevoltClient.Revolt api = getApi();

			try {
				String latestFeedId = null;
				boolean hasCaughtUpToLastFeedId = true;

				String query = null;
				String[] args = null;

				if (filter != null && filter != Filter.ALL) {
					query = "content_type=?";
					// Lowercased to match content_type, which processFeedItem also stores
					// lowercased.
					args = new String[] { filter.name().toLowerCase(Locale.US) };

					LogWrap.l("Changing query to filter based on content. " + query + " " + args);
				}

				// check for first page.
				if (theOffset == 0) {
					if (!forceSync) {
						Cursor lastItemInDB = getContentResolver().query(
								feedUri,
								new String[] { "feed_id", "date" }, query, args,
								"date DESC LIMIT 1");

						if (lastItemInDB.moveToFirst()) {
							latestFeedId = lastItemInDB.getString(lastItemInDB
									.getColumnIndex("feed_id"));
						}
						lastItemInDB.close();

						long aWeekAgo = System.currentTimeMillis() - (7 * DateUtils.DAY_IN_MILLIS);
						// The subquery reads FeedContent's date column, which holds the epoch
						// millis from getDateStringAsMilli, while the delete runs on the feed's
						// own uri.
						int deleted = getContentResolver().delete(
								feedUri,
								"feed_id IN ( SELECT feed_id FROM FeedContent WHERE date <= " + aWeekAgo + ")", null);
						LogWrap.d(TAG, "Deleted " + deleted + " items.");

						if (latestFeedId == null) {
							hasCaughtUpToLastFeedId = true;
						} else {
							hasCaughtUpToLastFeedId = false;
						}
					}
				} else {
					/**
					 * fetch it appropriately. If you're paging, we've already
					 * deleted out the old content, so we basically need to
					 * count the number of items in the database, and then set
					 * the pagingOffset accordingly. If the feed is updated
					 * while the user is paging, they could see content twice.
					 * The important thing is that they see ALL the content.
					 * Alternatively, we could auto-requery up the chain to make
					 * sure we catch ourselves up until the last request, but
					 * that seems silly.
					 */
					Cursor cursor = getContentResolver().query(feedUri, new String[] {
							"_id"
					}, query, args, null);
					if (cursor != null) {
						int currentFeedCount = cursor.getCount();
						// The stored row count becomes the API offset: with 100 rows stored, the
						// next request asks for items from offset 100.
						theOffset = currentFeedCount;
						LogWrap.d(TAG, "overriding pagination offset to " + theOffset + " for " + feedUri);
						cursor.close();
					}
				}

				theFeed = getAppropriateFeed(feedUri, theOffset, api, filter);

				if (theFeed == null) {
					// Returns without applying a batch.
					return;
				}

				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				if (forceSync) {
					LogWrap.l("Force Sync - clear out content provider for " + feedUri);
					operations.add(ContentProviderOperation.newDelete(
							feedUri).build());
				}

				// Holds the hero's id so the same item is kept out of the regular feed rows.
				String heroId = null;
				if (grabHero) {
					LogWrap.d(TAG, "processing hero.");
					if (theFeed.getHero() != null) {
						heroId = theFeed.getHero().getId();
						processFeedItem(
								RevoltContract.Feed.getContentUri("Hero"),
								operations, theFeed.getHero(), false, null);
					} else {
						LogWrap.l("Hero not available, skipping.");
					}
				}

				
				for (RevoltFeedItem one : theFeed.getFeed()) {
					// if there is a hero id, and this id matches it, skip it.
					// basically white list so heroId null allows id in FEED
					// through.
					// otherwise we're hiding stuff in the feed that isn't a
					// hero.
					if (heroId == null || heroId != null && !heroId.equalsIgnoreCase(one.getId())) {
						// either the heroId is null, or heroId != one.getId()
						processFeedItem(feedUri, operations, one, false, null);

						if (latestFeedId != null
								&& one.getId().equalsIgnoreCase(latestFeedId)) {
							LogWrap.d(TAG,
									"found latest feed id in first request, we are caught up. "
											+ latestFeedId);
							hasCaughtUpToLastFeedId = true;
						}
					}
				}

				// we are not finished if this is not true. Loop infinitely
				// until we are, up to X tries.
				if (!hasCaughtUpToLastFeedId) {
					LogWrap.d(TAG, "Need to catch the content provider up to the feed.  Begin. " + latestFeedId);
				}
				int numTries = 0;
				// Catch-up resumes right after the first response. With full 50-item pages,
				// requests go to offsets 50, 100, up to 1000, which is 20 requests, before 1050
				// ends the loop; numTries caps it at 25 when pages come back short, including
				// empty pages that don't advance the offset.
				theOffset = theFeed.getFeed().size();

				while (!hasCaughtUpToLastFeedId) {
					if (numTries >= 25 || theOffset > 1000) {
						LogWrap.d(TAG, "Took too many attempts to catch up.  Aborting.");
						break;
					}
					LogWrap.d(TAG, "going for page " + (numTries + 1) + "...");
					theFeed = getAppropriateFeed(feedUri, theOffset, api, filter);
					for (RevoltFeedItem one : theFeed.getFeed()) {
						processFeedItem(feedUri, operations, one, false, null);
						if (latestFeedId != null
								&& one.getId().equalsIgnoreCase(latestFeedId)) {
							LogWrap.d(TAG,
									"found latest feed id in first request, we are caught up. "
											+ latestFeedId);
							hasCaughtUpToLastFeedId = true;
						}
					}
					numTries++;
					theOffset += theFeed.getFeed().size();
				}

				// the hero is stored under the Hero uri, so drop it from this feed.
				if (heroId != null && grabHero) {
					// Appended after every insert, including those from catch-up pages, which
					// don't skip the hero, so the hero's row is removed from this feed whichever
					// page brought it in.
					operations.add(ContentProviderOperation.newDelete(feedUri)
							.withSelection("feed_id=?", new String[] {
									heroId
							}).build());
				}

				// Only reached when every request succeeded; a RetrofitError skips the whole
				// batch.
				applyBatchOperations(operations);
			} catch (RetrofitError error) {

				if (error.isNetworkError()) {
					broadcastFeedSyncStatus(STATE_SYNC_NO_NETWORK);
				} else {
					broadcastFeedSyncStatus(STATE_SYNC_PARSE_ERROR);
				}
			}
		}
	}

	/**
	 * Chooses the endpoint from the provider's UriMatcher code for the uri; the filter is
	 * consulted only for uris that match none of the three typed cases.
	 */
	private Feed getAppropriateFeed(Uri feedUri, int theOffset, Revolt api, Filter filter) {
		Feed aFeed;
		// The FeedVideo, News and Social URIs request the content types 2, 1 and 6. Any other URI
		// is treated as the main feed.
		int uriPathNumber = RevoltProvider.uriMatcher.match(feedUri);
		switch (uriPathNumber) {
			case RevoltProvider.VIDEO:
				aFeed = api.theFeedWithType(2, FETCH_LIMIT, theOffset);
				break;
			case RevoltProvider.NEWS:
				aFeed = api.theFeedWithType(1, FETCH_LIMIT, theOffset);
				break;
			case RevoltProvider.SOCIAL:
				aFeed = api.theFeedWithType(6, FETCH_LIMIT, theOffset);
				break;
			default:
				// main feed, optionally filtered by content type
				if (filter != null && filter != Filter.ALL) {
					// Maps VIDEO to 2, NEWS to 1, SHOWS to 14 and SOCIAL to 6; any other non-ALL
					// value keeps 0 and is sent as such.
					int intContentType = 0;
					switch (filter) {
						case VIDEO:
							intContentType = 2;
							break;
						case NEWS:
							intContentType = 1;
							break;
						case SHOWS :
							intContentType = 14;
							break;
						case SOCIAL:
							intContentType = 6;
							break;
						default:
							break;
					}
					LogWrap.l("fetching content from The Feed with contentType specified.");
					aFeed = api.theFeedWithType(intContentType,
							FETCH_LIMIT, theOffset);
				} else {
					// Default Case
					aFeed = api.theFeed(FETCH_LIMIT, theOffset);
				}

				break;
		}
		return aFeed;
	}

	/**
	 * true sends the start state and false sends the stop state.
	 */
	protected void broadcastFeedSyncStatus(boolean isStarting) {
		broadcastFeedSyncStatus(isStarting ? STATE_SYNC_FEED_START : STATE_SYNC_FEED_STOP);
	}

	/**
	 * LocalBroadcastManager delivers only to receivers registered in this app's process.
	 */
	protected void broadcastFeedSyncStatus(final String state) {
		Intent i = new Intent(INTENT_EVENT);
		i.putExtra(EXTRA_STATE, state);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * The stop state is broadcast before the batch runs, so listeners hear it before the rows are
	 * written. Apply failures are printed and not reported to listeners.
	 */
	protected void applyBatchOperations(ArrayList<ContentProviderOperation> operations) {
		broadcastFeedSyncStatus(false);
		try {
			getContentResolver().applyBatch(RevoltContract.AUTHORITY, operations);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param parentFeedItem when not null, its date replaces the item's own date.
	 */
	private void processFeedItem(Uri feedUri, ArrayList<ContentProviderOperation> operations,
			RevoltFeedItem feedItem,
			boolean isSocialFillerItem,
			RevoltFeedItem parentFeedItem) {
		// Appends up to three operations to the caller's batch: an Author insert when an author
		// exists, an id-only row insert into feedUri, and the full FeedContent row. A null item
		// adds nothing.
		if (feedItem != null) {
			int authorInsertIndex = -1;
			LogWrap.l("About to process item w/id: " + feedItem.getId());

			if (feedItem.getAuthor() != null) {
				// prepare author, then insert back reference for feed_content
				authorInsertIndex = operations.size();
				operations.add(ContentProviderOperation
						.newInsert(RevoltContract.Author.CONTENT_URI)
						.withValue("author_id",
								feedItem.getAuthor().getAuthorId())
						.withValue("author_name",
								feedItem.getAuthor().getAuthorName())
						.withValue("handle",
								feedItem.getAuthor().getHandle())
						.withValue("handle_id",
								Integer.valueOf(feedItem.getAuthor().getHandleId()))
						.withValue("display_name",
								feedItem.getAuthor().getDisplayName()).build());

			}

			String mediaCreator = null;
			int mediaDuration = 0;
			Media feedMedia = feedItem.getMedia();
			FeedMediaItem thumb = null;
			FeedMediaItem mediaItem = null;
			FeedMediaItem videoItem = null;
			if (feedMedia != null) {

				if (feedMedia.getImage() != null) {
					// Hero items prefer the first parallax image; every other item uses the
					// preferred image.
					if ("hero".equalsIgnoreCase(feedItem.getContentType())) {
						if (feedMedia.getImage().getParallax() != null) {
							mediaItem = feedMedia.getImage().getParallax().get(0);
						} else {
							mediaItem = feedMedia.getImage().getPreferedImage();
						}
					} else {
						mediaItem = feedMedia.getImage().getPreferedImage();
					}

				}

				if (feedMedia.getVideo() != null) {
					videoItem = feedMedia.getVideo().getPreferedVideo();
				}

				// A video's creator and duration win over the image's; an item with only an image
				// gets its creator and a duration of 0.
				if (videoItem != null) {
					mediaCreator = videoItem.getMediaCreator();
					try {
						// Integer.valueOf throws NumberFormatException for both null and
						// non-numeric text, so either case stores 0.
						mediaDuration = Integer.valueOf(videoItem.getMediaDuration());
					} catch (NumberFormatException e) {
						mediaDuration = 0;
					}
				} else if (mediaItem != null) {
					mediaCreator = mediaItem.getMediaCreator();
				}

				if (feedMedia.getImage() != null && feedMedia.getImage().getThumbnail() != null) {
					// preferred thumbnail
					thumb = feedMedia.getImage().getThumbnail().get(0);
				}
			}

			// Only the first content block's body is kept; an empty result leaves the content
			// column out of the insert below.
			String bodyContent = "";
			if (feedItem.getContents() != null && feedItem.getContents().size() > 0) {
				bodyContent = feedItem.getContents().get(0).getBody();
			}

			operations.add(ContentProviderOperation.newInsert(feedUri).withValue("feed_id",
					feedItem.getId()).build());

			// A missing or unparseable date is stored as 0; a parent item's date, when given,
			// replaces this one.
			long milli = getDateStringAsMilli(feedItem.getDate());

			// if we have a parent feed item, use its date
			if (parentFeedItem != null) {
				milli = getDateStringAsMilli(parentFeedItem.getDate());
			}

			Builder operationBuilder = ContentProviderOperation.newInsert(RevoltContract.FeedContent.CONTENT_URI)
					.withValue("feed_id", feedItem.getId())
					.withValue("content_type",
							feedItem.getContentType() != null ? feedItem.getContentType().toLowerCase(Locale.US) : null)
					.withValue("date", milli).withValue("hashtag", feedItem.getHashtag())
					.withValue("slug", feedItem.getSlug()).withValue("teaser", feedItem.getTeaser())
					.withValue("title", feedItem.getTitle())
					.withValue("tier", feedItem.getTier())
					.withValue("media_thumbnail", thumb != null ? thumb.getMediaUrl() : null)
					.withValue("media_alternate", mediaItem != null ? mediaItem.getMediaUrl() : null)
					.withValue("media_video", videoItem != null ? videoItem.getMediaUrl() : null)
					.withValue("media_duration", mediaDuration)
					.withValue("views", videoItem != null ? videoItem.getViews() : 0)
					.withValue("video_id", videoItem != null ? videoItem.getMediaId() : 0);

			// These optional columns are added only when non-empty; otherwise they are left out of
			// the insert.
			if (!TextUtils.isEmpty(bodyContent)) {
				operationBuilder = operationBuilder.withValue("content",
						bodyContent);
			}

			if (!TextUtils.isEmpty(feedItem.getAvatar())) {
				operationBuilder = operationBuilder.withValue("social_avatar",
						feedItem.getAvatar());
			}

			if (!TextUtils.isEmpty(mediaCreator)) {
				operationBuilder = operationBuilder.withValue("media_creator",
						mediaCreator);
			}

			if (feedItem.getAuthor() != null) {
				// With no key given, the back reference takes the row id parsed from the uri that
				// the author insert returns. author_id therefore receives the local Author row id,
				// not the API's author id.
				operationBuilder = operationBuilder.withValueBackReference("author_id", authorInsertIndex);
			}

			operations.add(operationBuilder.build());
		}
	}

	/**
	 * Offsets above 1000 are ignored. A nonzero offset is replaced with the count of stored Search
	 * rows. Only a first page appends a delete of Search rows missing from the response, so paging
	 * adds to the results while a new first page replaces them.
	 */
	private void handleSearch(String term, int pagingOffset) {
		LogWrap.l(term);
		if (pagingOffset <= 1000) {
			try {
				broadcastFeedSyncStatus(true);

				int theOffset = pagingOffset;
				// overriding offset if there is a paging offset for the feed
				if (theOffset > 0) {
					Cursor cursor = getContentResolver().query(RevoltContract.Feed.getContentUri("Search"),
							new String[] { "_id" }, null, null, null);
					if (cursor != null) {
						int currentFeedCount = cursor.getCount();
						theOffset = currentFeedCount;
						LogWrap.d(TAG, "overriding pagination offset to " + theOffset + " for "
								+ RevoltContract.Feed.getContentUri("Search"));
						cursor.close();
					}
				}
				Feed feed = RevoltApplication
						.getInstance()
						.getRevoltClient()
						.theFeedSearch(FETCH_LIMIT, theOffset, term);
				RevoltFeedItem feedItem;
				StringBuilder deleteOperationList = new StringBuilder();
				ArrayList<String> deleteOperationArgs = new ArrayList<String>();
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (int x = 0; x < feed.getFeed().size(); x++) {
					feedItem = feed.getFeed().get(x);
					// Builds the placeholder list for the delete: two items give "feed_id NOT IN
					// (?,?)".
					deleteOperationList.append('?');
					deleteOperationArgs.add(String.valueOf(feedItem.getId()));
					if (x < feed.getFeed().size() - 1) {
						deleteOperationList.append(',');
					}
					processFeedItem(RevoltContract.Feed.getContentUri("Search"), operations, feedItem, false, null);
				}

				// Appended after the inserts, so the rows just stored are kept and older ones are
				// removed.
				if (theOffset == 0) {
					operations.add(ContentProviderOperation
							.newDelete(RevoltContract.Feed.getContentUri("Search"))
							.withSelection(
									"feed_id NOT IN (" + deleteOperationList + ")",
									deleteOperationArgs.toArray(new String[deleteOperationArgs.size()])).build());
				}

				applyBatchOperations(operations);
			} catch (RetrofitError error) {
				if (error.isNetworkError()) {
					broadcastFeedSyncStatus(STATE_SYNC_NO_NETWORK);
				} else {
					broadcastFeedSyncStatus(STATE_SYNC_PARSE_ERROR);
				}
			}
		}
	}

	/**
	 * Returns 0 for null or for any string that doesn't fit mISO8601Local exactly; for example, a
	 * value ending in .123Z fails on the quoted '.000Z' literal.
	 */
	private long getDateStringAsMilli(String dateAsString) {
		if (dateAsString != null) {
			try {
				Date date = mISO8601Local.parse(dateAsString);
				return date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return 0L;
	}
}
