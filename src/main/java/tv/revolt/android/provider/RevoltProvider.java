package tv.revolt.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.LogWrap;

/**
 * Provider that stores Revolt data.
 * Allows clients to receive and update data. It's a wrapper around a database.
 */
public class RevoltProvider extends ContentProvider {

	// Constants, used to differentiate between what the client is asking for.
	// When the client gets a URI, it will be associated with one of these values.

	// Feed
	public static final int FEED = 1;
	// Feed row id
	public static final int FEED_ID = 2;
	// Author
	private static final int AUTHOR = 3;
	// Author row id
	private static final int AUTHOR_ID = 4;
	// Schedules
	private static final int SCHEDULES = 8;
	// Schedules row id
	private static final int SCHEDULES_ID = 9;
	// Feed videos
	public static final int VIDEO = 10;

	// Videos table
	public static final int VIDEOS = 18;
	public static final int VIDEOS_ID = 19;

	// Feed video row id
	public static final int VIDEO_ID = 11;
	// News feed
	public static final int NEWS = 12;
	// News ID
	public static final int NEWS_ID = 13;
	// Social feed
	public static final int SOCIAL = 14;
	// Social ID
	public static final int SOCIAL_ID = 15;
	// Feed Content - All Feed Content
	public static final int FEED_CONTENT = 16;
	// Feed Content ID
	public static final int FEED_CONTENT_ID = 17;
	// Hero feed
	private static final int HERO = 5;
	private static final int HERO_ID = 6;
	// Search
	public static final int SEARCH = 20;
	public static final int SEARCH_ID = 21;

	/**
	 * Shared by query, insert, update, delete and getType; a URI with any other authority or path
	 * gives NO_MATCH, and each of those methods then throws IllegalArgumentException.
	 */
	public final static UriMatcher uriMatcher = buildUriMatcher();

	/**
	 * "#" matches only a numeric segment, so every "/#" case can read path segment 1 as a row id,
	 * e.g. "Hero/7" gives "7".
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = RevoltContract.AUTHORITY;

		// FEED - Table Feed
		matcher.addURI(authority, "Feed", FEED);
		// Feed ID - Feed table
		matcher.addURI(authority, "Feed/#", FEED_ID);
		// AUTHOR - Table Author
		matcher.addURI(authority, "Author", AUTHOR);
		// AUTHOR ID - Table Author
		matcher.addURI(authority, "Author/#", AUTHOR_ID);
		// Programming Guide - Table Schedules
		matcher.addURI(authority, "Schedules", SCHEDULES);
		// Programming Guide - Table Schedules
		matcher.addURI(authority, "Schedules/#", SCHEDULES_ID);
		// Table FeedVideo
		matcher.addURI(authority, "FeedVideo", VIDEO);
		// Table FeedVideo
		matcher.addURI(authority, "FeedVideo/#", VIDEO_ID);

		// This matches all access to the video table
		matcher.addURI(authority, "Video", VIDEOS);
		matcher.addURI(authority, "Video/#", VIDEOS_ID);

		// News - Feed News
		matcher.addURI(authority, "News", NEWS);
		// News ID - Feed News ID
		matcher.addURI(authority, "News/#", NEWS_ID);
		// Social - Table Social
		matcher.addURI(authority, "Social", SOCIAL);
		// Social ID - Table Social
		matcher.addURI(authority, "Social/#", SOCIAL_ID);

		// FEED CONTENT - Table Feed Content
		matcher.addURI(authority, "FeedContent", FEED_CONTENT);
		// FEED CONTENT ID - Table Feed Content
		matcher.addURI(authority, "FeedContent/#", FEED_CONTENT_ID);
		// Hero - Table Hero
		matcher.addURI(authority, "Hero", HERO);
		matcher.addURI(authority, "Hero/#", HERO_ID);

		// SEARCH
		matcher.addURI(authority, "Search", SEARCH);
		matcher.addURI(authority, "Search/#", SEARCH_ID);
		return matcher;
	}

	private ProviderDatabaseHelper databaseHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String where = selection;
		int delCount = 0;

		// Only collection URIs are handled here; a row URI such as Feed/3 reaches default and
		// throws. A null selection deletes every row of the table.
		switch (uriMatcher.match(uri)) {
		case FEED:
			delCount = db.delete("Feed", selection, selectionArgs);
			break;
		case HERO:
			delCount = db.delete("Hero", where, selectionArgs);
			break;
		case NEWS:
			delCount = db.delete("News", where, selectionArgs);
			break;
		case SOCIAL:
			delCount = db.delete("Social", where, selectionArgs);
			break;
		case FEED_CONTENT:
			delCount = db.delete("FeedContent", where, selectionArgs);
			break;
		case AUTHOR:
			delCount = db.delete("Author", selection, selectionArgs);
			break;
		case SCHEDULES:
			delCount = db.delete("Schedules", selection, selectionArgs);
			break;
		case VIDEO:
			delCount = db.delete("FeedVideo", where, selectionArgs);
			break;
		case VIDEOS:
			delCount = db.delete("Video", where, selectionArgs);
			break;
		case SEARCH:
			delCount = db.delete("Search", where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// This goes straight to the resolver instead of through notifyChange(Uri), so a delete
		// inside applyBatch is announced at once rather than queued. It is sent even when nothing
		// was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return delCount;
	}

	@Override
	public String getType(Uri uri) {
		String MIME_TYPE = "";
		// All feed membership tables share one MIME type because queryFeed returns the same joined
		// columns for each of them.
		switch (uriMatcher.match(uri)) {
		case FEED:
		case HERO:
		case VIDEO:
		case NEWS:
		case SOCIAL:
			MIME_TYPE = "vnd.android.cursor.dir/vnd.revolt.feed";
			break;
		case FEED_ID:
		case HERO_ID:
		case VIDEO_ID:
		case NEWS_ID:
		case SOCIAL_ID:
			MIME_TYPE = "vnd.android.cursor.item/vnd.revolt.feed";
			break;
		case AUTHOR:
			MIME_TYPE = "vnd.android.cursor.dir/vnd.revolt.author";
			break;
		case AUTHOR_ID:
			MIME_TYPE = "vnd.android.cursor.item/vnd.revolt.author";
			break;
		case SCHEDULES:
			MIME_TYPE = "vnd.android.cursor.dir/vnd.npike.schedules";
			break;
		case SCHEDULES_ID:
			MIME_TYPE = "vnd.android.cursor.item/vnd.npike.schedules";
			break;
		case VIDEOS:
			MIME_TYPE = "vnd.android.cursor.item/vnd.npike.video";
			break;
		case VIDEOS_ID:
			MIME_TYPE = "vnd.android.cursor.item/vnd.npike.video";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return MIME_TYPE;
	}

	@Override
	public Uri insert(final Uri uri, ContentValues initialValues) {
		final Uri returnUri;
		// Only collection URIs are accepted; the returned URI carries the row id of the new or
		// already existing row.
		switch (uriMatcher.match(uri)) {
		case FEED:
			returnUri = insertTheFeed(uri, initialValues);
			break;
		case HERO:
			returnUri = insertFeedHero(uri, initialValues);
			break;
		case VIDEO:
			returnUri = insertFeedVideo(uri, initialValues);
			break;
		case NEWS:
			returnUri = insertFeedNews(uri, initialValues);
			break;
		case SOCIAL:
			returnUri = insertFeedSocial(uri, initialValues);
			break;
		case FEED_CONTENT:
			returnUri = insertFeedContent(uri, initialValues);
			break;
		case AUTHOR:
			returnUri = insertAuthor(uri, initialValues);
			break;
		case SCHEDULES:
			returnUri = insertSchedules(uri, initialValues);
			break;
		case VIDEOS:
			returnUri = insertVideo(uri, initialValues);
			break;
		case SEARCH:
			returnUri = insertFeedSearch(uri, initialValues);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return returnUri;
	}

	/**
	 *
	 * @param uri
	 *            The URI to match and update.
	 * @param initialValues
	 *            A map of column names and new values for the columns.
	 * @return The URI of the inserted or existing row.
	 */
	private Uri insertFeedContent(Uri uri, ContentValues initialValues)
	{
		// Upsert keyed on feed_id. FeedContent is UNIQUE on feed_id with ON CONFLICT IGNORE, so
		// the update refreshes an existing row and the insert then adds the row only when none
		// existed. Swapping the two steps would still upsert but would write a new row twice.
		ContentValues values;

		// A null argument becomes an empty set of values.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		// The unqualified feed_id is unambiguous in queryFeedContent because Author, the only
		// joined table, has no feed_id column.
		final String where = "feed_id=?";
		final String[] whereArgs = { values.getAsString("feed_id") };

		// First try an update
		db.update("FeedContent", values, where, whereArgs);
		// Insert the row
		long rowId = db.insertWithOnConflict("FeedContent", "title", values, SQLiteDatabase.CONFLICT_IGNORE);
		// rowId is positive only when a new row was really inserted. When the insert was ignored
		// because the row exists, it is not positive and the else branch looks the row up.
		Uri returnUri = uri;

		// New content row. News content also refreshes the News list URI, because News cursors
		// show content through a join and would not otherwise see it.
		if (rowId > 0) {
			returnUri = ContentUris.withAppendedId(RevoltContract.FeedContent.CONTENT_ID_URI_BASE, rowId);
			notifyChange(uri);

			if ( "news".equalsIgnoreCase(values.getAsString("content_type")) ) {
				LogWrap.l("Notifying " + RevoltContract.Feed.getContentUri("News"));
				notifyChange(RevoltContract.Feed.getContentUri("News"));
			}
		} else {
			// An existing row was updated. Every feed row that points at this feed_id is notified
			// one by one, since those cursors read the content through the FeedContent join.
			notifyAllOfContentChange("Feed", values);
			notifyAllOfContentChange("News", values);
			notifyAllOfContentChange("Hero", values);
			notifyAllOfContentChange("Search", values);

			// If the insert was ignored, get the row that blocked the insert.
			Cursor c = queryFeedContent(RevoltContract.FeedContent.CONTENT_URI, new String[]{ "_id" }, where, whereArgs, null);
			// If no row matches, the request URI is returned unchanged and no notification for it
			// is sent here.
			if (c.moveToFirst()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				returnUri = ContentUris.withAppendedId(RevoltContract.FeedContent.CONTENT_ID_URI_BASE, id);
				c.close();
				notifyChange(uri);
			}
		}
		return returnUri;
	}

	/**
	 *
	 * @param contentUri
	 *            The URI the insert was requested for.
	 * @param initialValues
	 *            A map of column names and new values for the columns.
	 * @param idUri
	 *            Base URI the row id is appended to.
	 * @param uri
	 *            URI used to look up an existing row.
	 * @return The URI of the inserted or existing row.
	 */
	private Uri insertGeneric(final Uri contentUri, final ContentValues initialValues, final Uri idUri, final Uri uri, final String tableName,
							  final String defaultColumnName, final String srcWhere, final String[] srcWhereArgs) {

		// Shared upsert for tables that are UNIQUE on feed_id. contentUri is both the notification
		// target and the fallback result. idUri is the base the row id is appended to. uri is used
		// only for the lookup cursor. srcWhere must select the same unique key the insert can
		// collide on.
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		// The update comes first so that an existing row gets the new values. The insert that
		// follows is ignored for that row by the table's ON CONFLICT IGNORE and only creates rows
		// that are missing.
		db.update(tableName, values, srcWhere, srcWhereArgs);
		long rowId = db.insertWithOnConflict(tableName, defaultColumnName, values, SQLiteDatabase.CONFLICT_IGNORE);
		Uri returnUri = contentUri;

		if (rowId > 0) {
			returnUri = ContentUris.withAppendedId(idUri, rowId);
			notifyChange(contentUri);
		} else {
			// srcWhere is table-qualified, e.g. "Hero.feed_id=?", because queryFeed joins
			// FeedContent, which also has a feed_id column. An unqualified name would be ambiguous
			// there.
			Cursor c = queryFeed(uri, new String[] { "_id" }, srcWhere, srcWhereArgs, null, tableName, false);
			if (c.moveToFirst()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				returnUri = ContentUris.withAppendedId(idUri, id);
				c.close();
				notifyChange(contentUri);
			}
		}
		return returnUri;
	}

	/**
	 *
	 * @param uri
	 *            The URI to match and update.
	 * @param initialValues
	 *            A map of column names and new values for the columns.
	 * @return The URI of the inserted or existing row.
	 */
	private Uri insertFeedSearch(Uri uri, ContentValues initialValues) {
		// initialValues must be non-null here, because it is read before insertGeneric's null
		// handling. feed_id is the key every feed table is unique on. The other insertFeed helpers
		// follow the same rule.
		final String srcWhere = "Search.feed_id=?";
		final String[] srcWhereArgs = { initialValues.getAsString("feed_id") };

		// Search rows hold only feed_id; the content shown for them is read through the
		// FeedContent join in queryFeed.
		return insertGeneric(uri, initialValues, RevoltContract.Feed.getContentUriBase("Search"), RevoltContract.Feed.getContentUri("Search"),
				"Search", "Search.feed_id", srcWhere, srcWhereArgs);
	}

	/**
	 *
	 * @param uri
	 *            The URI to match and update.
	 * @param initialValues
	 *            A map of column names and new values for the columns.
	 * @return The URI of the inserted or existing row.
	 */
	private Uri insertFeedHero(Uri uri, ContentValues initialValues) {
		final String srcWhere = "Hero.feed_id=?";
		final String[] srcWhereArgs = { initialValues.getAsString("feed_id") };

		return insertGeneric(uri, initialValues, RevoltContract.Feed.getContentUriBase("Hero"), RevoltContract.Feed.getContentUri("Hero"),
							 "Hero", "Hero.feed_id", srcWhere, srcWhereArgs);
	}

	/**
	 *
	 * @param uri
	 *            The URI to match and update.
	 * @param initialValues
	 *            A map of column names and new values for the columns.
	 * @return The URI of the inserted or existing row.
	 */
	private Uri insertVideo(Uri uri, ContentValues initialValues) {
		final String srcWhere = "Video.feed_id=?";
		final String[] srcWhereArgs = { initialValues.getAsString("feed_id") };

		// Video is a standalone table with its own columns, and its row id is appended to the
		// Video contract base rather than to a Feed base.
		return insertGeneric(uri, initialValues, RevoltContract.Video.CONTENT_ID_URI_BASE, RevoltContract.Video.CONTENT_URI, "Video",
				"Video.feed_id", srcWhere, srcWhereArgs);
	}

	/**
	 *
	 * @param uri
	 *            The URI to match and update.
	 * @param initialValues
	 *            A map of column names and new values for the columns.
	 * @return The URI of the inserted or existing row.
	 */
	private Uri insertFeedVideo(Uri uri, ContentValues initialValues) {
		final String srcWhere = "FeedVideo.feed_id=?";
		final String[] srcWhereArgs = { initialValues.getAsString("feed_id") };

		return insertGeneric(uri, initialValues, RevoltContract.FeedVideo.getContentUriBase("FeedVideo"), RevoltContract.FeedVideo.getContentUri("FeedVideo"),
				"FeedVideo", "FeedVideo.feed_id", srcWhere, srcWhereArgs);
	}

	/**
	 *
	 * @param uri
	 *            The URI to match and update.
	 * @param initialValues
	 *            A map of column names and new values for the columns.
	 * @return The URI of the inserted or existing row.
	 */
	private Uri insertFeedNews(Uri uri, ContentValues initialValues) {
		final String srcWhere = "News.feed_id=?";
		final String[] srcWhereArgs = { initialValues.getAsString("feed_id") };

		return insertGeneric(uri, initialValues, RevoltContract.FeedNews.getContentUriBase("News"), RevoltContract.FeedNews.getContentUri("News"),
				"News", "News.feed_id", srcWhere, srcWhereArgs);
	}

	/**
	 *
	 * @param uri
	 *            The URI to match and update.
	 * @param initialValues
	 *            A map of column names and new values for the columns.
	 * @return The URI of the inserted or existing row.
	 */
	private Uri insertFeedSocial(Uri uri, ContentValues initialValues) {
		final String srcWhere = "Social.feed_id=?";
		final String[] srcWhereArgs = { initialValues.getAsString("feed_id") };

		return insertGeneric(uri, initialValues, RevoltContract.Feed.getContentUriBase("Social"), RevoltContract.Feed.getContentUri("Social"),
				"Social", "Social.feed_id", srcWhere, srcWhereArgs);
	}

	/**
	 * 
	 * @param uri
	 *            The URI to match and update.
	 * @param initialValues
	 *            A map of column names and new values for the columns.
	 * @return The URI of the inserted or existing row.
	 */
	private Uri insertTheFeed(Uri uri, ContentValues initialValues) {
		final String where = "Feed.feed_id=?";
		final String[] whereArgs = { initialValues.getAsString("feed_id") };

		return insertGeneric(uri, initialValues, RevoltContract.Feed.getContentUriBase("Feed"), RevoltContract.Feed.getContentUri("Feed"),
							 "Feed", "Feed.feed_id", where, whereArgs);
	}

	/**
	 * Upsert keyed on author_id. The returned URI carries Author._id, and that local id is what
	 * FeedContent.author_id must hold, because both content queries join on Author._id, not on
	 * Author.author_id.
	 */
	private Uri insertAuthor(Uri uri, ContentValues initialValues)
	{
		ContentValues values;

		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		final String where = "author_id=?";
		final String[] whereArgs = { values.getAsString("author_id") };

		// First try an update
		db.update("Author", values, where, whereArgs);
		// Insert the row
		long rowId = db.insertWithOnConflict("Author", "author_name", values, SQLiteDatabase.CONFLICT_IGNORE);
		Uri returnUri = uri;

		// If the insert failed, get the row that blocked the insert.
		if (rowId > 0) {
			returnUri = ContentUris.withAppendedId(RevoltContract.Author.CONTENT_ID_URI_BASE, rowId);
			notifyChange(uri);
		} else {
			Cursor c = queryAuthor(RevoltContract.Author.CONTENT_URI, new String[]{ "_id" }, where, whereArgs, null);
			if (c.moveToFirst()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				returnUri = ContentUris.withAppendedId(RevoltContract.Author.CONTENT_ID_URI_BASE, id);
				c.close();
				notifyChange(uri);
			}
		}
		return returnUri;
	}

	/**
	 * Upsert keyed on programmingid. Unlike the other inserts, an ignored insert returns the
	 * request URI unchanged and sends no notification, even though the update may have changed the
	 * row.
	 */
	private Uri insertSchedules(Uri uri, ContentValues initialValues)
	{
		ContentValues values;

		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		final String where = "programmingid=?";
		final String[] whereArgs = { values.getAsString("programmingid") };

		// First try an update
		db.update("Schedules", values, where, whereArgs);
		// Insert the row
		long rowId = db.insertWithOnConflict("Schedules", "title", values, SQLiteDatabase.CONFLICT_IGNORE);
		Uri returnUri = uri;

		if (rowId > 0) {
			returnUri = ContentUris.withAppendedId(RevoltContract.Schedules.CONTENT_ID_URI_BASE, rowId);
			// Notify the content resolver that there are some new
			// rows for this query if the insert was a success.
			notifyChange(uri);
		}
		return returnUri;
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database file is opened or created lazily on the
		// first getReadableDatabase or getWritableDatabase call.
		databaseHelper = new ProviderDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c;
		String where = selection;
		// Feed-style row URIs pass singleRow true. The FeedContent, Video, Author and Schedules
		// query methods instead match the URI again themselves to decide on the id filter.
		switch (uriMatcher.match(uri)) {
		case FEED:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "Feed", false);
			break;
		case FEED_ID:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "Feed", true);
			break;
		case NEWS:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "News", false);
			break;
		case NEWS_ID:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "News", true);
			break;
		case HERO:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "Hero", false);
			break;
		case HERO_ID:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "Hero", true);
			break;
		case SOCIAL:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "Social", false);
			break;
		case SOCIAL_ID:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "Social", true);
			break;
		case VIDEO:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "FeedVideo", false);
			break;
		case VIDEO_ID:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "FeedVideo", true);
			break;
		case FEED_CONTENT:
			c = queryFeedContent(uri, projection, where, selectionArgs, sortOrder);
			break;
		case FEED_CONTENT_ID:
			c = queryFeedContent(uri, projection, where, selectionArgs, sortOrder);
			break;

		case VIDEOS:
			c = queryVideo(uri, projection, where, selectionArgs, sortOrder);
			break;
		case VIDEOS_ID:
			c = queryVideo(uri, projection, where, selectionArgs, sortOrder);
			break;

		case AUTHOR:
		case AUTHOR_ID:
			c = queryAuthor(uri, projection, where, selectionArgs, sortOrder);
			break;
		case SCHEDULES:
		case SCHEDULES_ID:
			c = querySchedules(uri, projection, where, selectionArgs, sortOrder);
			break;
		case RevoltProvider.SEARCH:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "Search", false);
			break;
		case RevoltProvider.SEARCH_ID:
			c = queryFeed(uri, projection, where, selectionArgs, sortOrder, "Search", true);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return c;
	}

	/**
	 *
	 * @param uri
	 *            The URI to match.
	 * @param projection
	 *            The projection to return
	 * @param sortOrder
	 *            How the rows in the cursor should be sorted.
	 * @return The cursor.
	 */
	private Cursor queryFeedContent(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Reads FeedContent with its author columns. The LEFT OUTER JOIN keeps content whose
		// author_id matches no Author row, with the author columns null.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("FeedContent LEFT OUTER JOIN Author ON (FeedContent.author_id = Author._id)");

		HashMap<String, String> allColumnProjectionMap = buildFeedProjectionMap("FeedContent");
		qb.setProjectionMap(allColumnProjectionMap);

		switch (uriMatcher.match(uri)) {
		case FEED_CONTENT_ID:
			// Example: FeedContent/42 has path segments ["FeedContent", "42"], so
			// "FeedContent._id=42" is appended. The "#" in the matcher guarantees the segment is
			// digits.
			qb.appendWhere("FeedContent._id"
				+ "="
				+ uri.getPathSegments().get(1));
			break;
		default:
			break;
		}

		// If no sort order is specified use the default
		String sortCol = TextUtils.isEmpty(sortOrder) ? "date desc" : sortOrder;

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// With a projection map set, every requested column must be a key of the map, and an
		// unknown one throws IllegalArgumentException. A null projection returns all mapped
		// columns.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortCol);
		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Keys are the names clients request; values are the SQL emitted. Columns that exist in more
	 * than one joined table are qualified so that SQLite does not reject them as ambiguous.
	 */
	private HashMap<String, String> buildFeedProjectionMap(String tableSource) {
		HashMap<String, String> allColumnProjectionMap = new HashMap<String, String>();
		// "_id" resolves to the source table's row id, so row URIs built from a cursor's _id
		// address the feed table row, e.g. News/12, not the content row.
		allColumnProjectionMap.put("_id", tableSource + "._id");
		// The content row id is exposed under the alias join_id so that it can sit next to _id in
		// the same cursor.
		allColumnProjectionMap.put("FeedContent._id", "FeedContent._id as join_id");
		// Both the source table and FeedContent have feed_id. When tableSource is "FeedContent",
		// this and the join_id entry resolve to the same table.
		allColumnProjectionMap.put("feed_id", tableSource + ".feed_id");
		allColumnProjectionMap.put("content_type", "content_type");
		allColumnProjectionMap.put("date", "date");
		allColumnProjectionMap.put("slug", "slug");
		allColumnProjectionMap.put("title", "title");
		allColumnProjectionMap.put("teaser", "teaser");
		allColumnProjectionMap.put("tier", "tier");
		allColumnProjectionMap.put("content", "content");
		// author_id exists in both FeedContent and Author, so clients must ask for the qualified
		// key they mean.
		allColumnProjectionMap.put("FeedContent.author_id", "FeedContent.author_id");
		allColumnProjectionMap.put("media_thumbnail", "media_thumbnail");
		allColumnProjectionMap.put("media_alternate", "media_alternate");
		allColumnProjectionMap.put("media_alternate_type", "media_alternate_type");
		allColumnProjectionMap.put("media_video", "media_video");
		allColumnProjectionMap.put("media_duration", "media_duration");
		allColumnProjectionMap.put("media_creator", "media_creator");
		allColumnProjectionMap.put("social_avatar", "social_avatar");
		allColumnProjectionMap.put("hashtag", "hashtag");
		allColumnProjectionMap.put("views", "views");
		allColumnProjectionMap.put("video_id", "video_id");

		allColumnProjectionMap.put("Author.author_id", "Author.author_id");
		allColumnProjectionMap.put("author_name", "author_name");
		allColumnProjectionMap.put("handle", "handle");
		allColumnProjectionMap.put("handle_id", "handle_id");
		allColumnProjectionMap.put("display_name", "display_name");
		return allColumnProjectionMap;
	}

	/**
	 *
	 * @param uri
	 *            The URI to match.
	 * @param projection
	 *            The projection to return
	 * @param sortOrder
	 *            How the rows in the cursor should be sorted.
	 * @return The cursor.
	 */
	private Cursor queryFeed(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, String srcJoin, boolean singleRow) {

		// Feed tables store only membership (_id, feed_id); every other column comes from the
		// joins. LEFT OUTER keeps feed rows whose content has not been stored yet, with those
		// columns null.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// For srcJoin "News": News LEFT OUTER JOIN FeedContent ON (News.feed_id =
		// FeedContent.feed_id) LEFT OUTER JOIN Author ON (FeedContent.author_id = Author._id).
		String feedTableFullName = srcJoin + " LEFT OUTER JOIN FeedContent" +
				" ON (" + srcJoin + ".feed_id" +
				" = FeedContent.feed_id" +
				") LEFT OUTER JOIN Author" +
				" ON (FeedContent.author_id" +
				" = Author._id" +
				")";

		qb.setTables(feedTableFullName);

		HashMap<String, String> allColumnProjectionMap = buildFeedProjectionMap(srcJoin);
		qb.setProjectionMap(allColumnProjectionMap);

		// The id filter is qualified with the source table, e.g. "News._id=12", since FeedContent
		// and Author also have _id.
		if (singleRow) {
			qb.appendWhere(srcJoin + "._id"
					+ "="
					+ uri.getPathSegments().get(1));
		}
		// If no sort order is specified use the default
		String sortCol = TextUtils.isEmpty(sortOrder) ? "date desc" : sortOrder;
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortCol);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 *
	 * @param uri
	 *            The URI to match.
	 * @param projection
	 *            The projection to return
	 * @param sortOrder
	 *            How the rows in the cursor should be sorted.
	 * @return The cursor.
	 */
	private Cursor queryVideo(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// A single table with no join, so the column names need no qualifier.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("Video");
		HashMap<String, String> allColumnProjectionMap = new HashMap<String, String>();
		allColumnProjectionMap.put("_id", "_id");
		allColumnProjectionMap.put("feed_id", "feed_id");
		allColumnProjectionMap.put("title", "title");
		allColumnProjectionMap.put("teaser", "teaser");
		allColumnProjectionMap.put("start_date", "start_date");
		allColumnProjectionMap.put("creator", "creator");
		allColumnProjectionMap.put("media_url", "media_url");
		allColumnProjectionMap.put("media_format_type", "media_format_type");
		allColumnProjectionMap.put("duration", "duration");
		allColumnProjectionMap.put("poster", "poster");
		allColumnProjectionMap.put("thumbnail", "thumbnail");
		allColumnProjectionMap.put("revolt_url", "revolt_url");
		allColumnProjectionMap.put("views", "views");
		qb.setProjectionMap(allColumnProjectionMap);

		switch (uriMatcher.match(uri)) {
		case VIDEOS_ID:
			// Video/5 gives path segment 1 = "5", so "_id=5" is appended.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		default:
			break;
		}

		String sortCol = TextUtils.isEmpty(sortOrder) ? "start_date desc" : sortOrder;

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortCol);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 *
	 * @param uri
	 *            The URI to match.
	 * @param projection
	 *            The projection to return
	 * @param sortOrder
	 *            How the rows in the cursor should be sorted.
	 * @return The cursor.
	 */
	private Cursor queryAuthor(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("Author");
		HashMap<String, String> allColumnProjectionMap = new HashMap<String, String>();
		allColumnProjectionMap.put("_id", "_id");
		allColumnProjectionMap.put("author_id", "author_id");
		allColumnProjectionMap.put("author_name", "author_name");
		allColumnProjectionMap.put("handle", "handle");
		allColumnProjectionMap.put("handle_id", "handle_id");
		allColumnProjectionMap.put("display_name", "display_name");
		qb.setProjectionMap(allColumnProjectionMap);

		switch (uriMatcher.match(uri)) {
		case AUTHOR_ID:
			// Author/3 gives "_id=3"; this is the local row id, not author_id.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		default:
			break;
		}

		String sortCol = TextUtils.isEmpty(sortOrder) ? "handle_id asc" : sortOrder;
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortCol);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 *
	 * @param uri
	 *            The URI to match.
	 * @param projection
	 *            The projection to return
	 * @param sortOrder
	 *            How the rows in the cursor should be sorted.
	 * @return The cursor.
	 */
	private Cursor querySchedules(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables("Schedules");

		HashMap<String, String> allColumnProjectionMap = new HashMap<String, String>();
		allColumnProjectionMap.put("_id", "Schedules._id");
		allColumnProjectionMap.put("programmingid", "Schedules.programmingid");
		allColumnProjectionMap.put("showid", "Schedules.showid");
		allColumnProjectionMap.put("title", "Schedules.title");
		allColumnProjectionMap.put("slug", "Schedules.slug");
		allColumnProjectionMap.put("teaser", "Schedules.teaser");
		allColumnProjectionMap.put("season", "Schedules.season");
		allColumnProjectionMap.put("rating_type_id", "Schedules.rating_type_id");
		allColumnProjectionMap.put("rating", "Schedules.rating");
		allColumnProjectionMap.put("run_time", "Schedules.run_time");
		allColumnProjectionMap.put("host_id", "Schedules.host_id");
		allColumnProjectionMap.put("user_type_id", "Schedules.user_type_id");
		allColumnProjectionMap.put("user_type", "Schedules.user_type");
		allColumnProjectionMap.put("host", "Schedules.host");
		allColumnProjectionMap.put("guest_id", "Schedules.guest_id");
		allColumnProjectionMap.put("guest", "Schedules.guest");
		allColumnProjectionMap.put("media_url", "Schedules.media_url");
		allColumnProjectionMap.put("air_time", "Schedules.air_time");
		allColumnProjectionMap.put("reminder", "Schedules.reminder");
		allColumnProjectionMap.put("media_url", "Schedules.media_url");
		qb.setProjectionMap(allColumnProjectionMap);

		switch (uriMatcher.match(uri)) {
		case SCHEDULES_ID:
			qb.appendWhere("Schedules._id"
					+ "="
					+ uri.getPathSegments().get(1));
			break;
		default:
			break;
		}

		// If no sort order is specified use the default
		String orderBy = TextUtils.isEmpty(sortOrder) ? "title asc" : sortOrder;

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int result;
		// Row URIs go to their table with singleRow true. For Search only the collection URI is
		// accepted; Search/# reaches default and throws.
		switch (uriMatcher.match(uri)) {
		case FEED_ID:
			result = updateGenericFeed(uri, "Feed", values, selection, selectionArgs, true);
			break;
		case FEED:
			result = updateGenericFeed(uri, "Feed", values, selection, selectionArgs, false);
			break;
		case FEED_CONTENT_ID:
			result = updateFeedContent(uri, values, selection, selectionArgs);
			break;
		case FEED_CONTENT:
			result = updateFeedContent(uri, values, selection, selectionArgs);
			break;
		case HERO_ID:
			result = updateGenericFeed(uri, "Hero", values, selection, selectionArgs, true);
			break;
		case HERO:
			result = updateGenericFeed(uri, "Hero", values, selection, selectionArgs, false);
			break;
		case NEWS_ID:
			result = updateGenericFeed(uri, "News", values, selection, selectionArgs, true);
			break;
		case NEWS:
			result = updateGenericFeed(uri, "News", values, selection, selectionArgs, false);
			break;
		case SOCIAL_ID:
			result = updateGenericFeed(uri, "Social", values, selection, selectionArgs, true);
			break;
		case SOCIAL:
			result = updateGenericFeed(uri, "Social", values, selection, selectionArgs, false);
			break;
		case VIDEOS_ID:
			result = updateVideo(uri, values, selection, selectionArgs);
			break;
		case VIDEOS:
			result =  updateVideo(uri, values, selection, selectionArgs);
			break;

		case AUTHOR_ID:
			result = updateAuthor(uri, values, selection, selectionArgs);
			break;
		case AUTHOR:
			result =  updateAuthor(uri, values, selection, selectionArgs);
			break;
		case SCHEDULES_ID:
		case SCHEDULES:
			result =  updateSchedules(uri, values, selection, selectionArgs);
			break;
		case RevoltProvider.SEARCH:
			result =  updateGenericFeed(uri, "Search", values, selection, selectionArgs, false);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return result;
	}

	/**
	 *
	 * @param uri
	 *            The row to update.
	 * @param tableName
	 *            The feed table to update.
	 * @param values
	 *            A map of column names to new column values.
	 * @param selection
	 *            The select statement partial (ex: column_name = ?)
	 * @param selectionArgs
	 *            The args to replace the ? with specified order in selection
	 * @return The number of rows updated.
	 */
	private int updateGenericFeed(final Uri uri, final String tableName, ContentValues values, String selection, String[] selectionArgs, boolean singleRow) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = 0;

		// Example: Hero/7 with selection "feed_id=?" gives "_id = 7 AND feed_id=?". The id is
		// inlined, so selectionArgs fill only the selection's placeholders.
		if (singleRow) {
			String finalWhere = "_id" +
					" = " + uri.getPathSegments().get(1);

			if (selection != null) {
				finalWhere = finalWhere + " AND " + selection;
			}
			count = db.update(tableName, values, finalWhere, selectionArgs);
		} else {
			count = db.update(tableName, values, selection, selectionArgs);
		}
		// Sent even when no row changed.
		notifyChange(uri);

		return count;
	}

	/**
	 *
	 * @param uri
	 *            The row to update.
	 * @param values
	 *            A map of column names to new column values.
	 * @param selection
	 *            The select statement partial (ex: column_name = ?)
	 * @param selectionArgs
	 *            The args to replace the ? with specified order in selection
	 * @return The number of rows updated.
	 */
	private int updateVideo(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case VIDEOS_ID:
			String finalWhere = "_id" +
					" = " + uri.getPathSegments().get(1);
			if (selection != null) {
				finalWhere = finalWhere + " AND " + selection;
			}
			count = db.update("Video", values, finalWhere,
					selectionArgs);
			break;
		case VIDEOS:
			count = db.update("Video", values, selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(uri);

		return count;
	}

	/**
	 *
	 * @param uri
	 *            The row to update.
	 * @param values
	 *            A map of column names to new column values.
	 * @param selection
	 *            The select statement partial (ex: column_name = ?)
	 * @param selectionArgs
	 *            The args to replace the ? with specified order in selection
	 * @return The number of rows updated.
	 */
	private int updateFeedContent(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count ;
		switch (uriMatcher.match(uri)) {
		case FEED_CONTENT_ID:
			String finalWhere = "_id" +
					" = " + uri.getPathSegments().get(1);
			if (selection != null) {
				finalWhere = finalWhere + " AND " + selection;
			}
			count = db.update("FeedContent", values, finalWhere,
					selectionArgs);
			break;
		case FEED_CONTENT:
			count = db.update("FeedContent", values, selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(uri);

		// Feed rows that point at this content are notified individually, because their cursors
		// see it only through the join. values must carry feed_id: it picks the rows, and a null
		// argument is rejected when bound.
		notifyAllOfContentChange("Feed", values);
		notifyAllOfContentChange("News", values);
		notifyAllOfContentChange("Hero", values);
		notifyAllOfContentChange("Search", values);

		return count;
	}

	/**
	 * Notifies the row URI of every tableName row whose feed_id equals values' feed_id.
	 */
	protected void notifyAllOfContentChange(final String tableName, ContentValues values) {
		Uri baseUri = RevoltContract.Feed.getContentUri(tableName);
		String querySelection = tableName + ".feed_id" + " =?";
		String[] querySelectionArgs = {values.getAsString("feed_id")};
		// The selection is table-qualified because queryFeed joins FeedContent, which also has
		// feed_id. The URI argument only becomes the notification URI of this short-lived cursor.
		Cursor c = queryFeed(RevoltContract.Feed.getContentUri("Feed"), new String[]{"_id"},
																	 querySelection, querySelectionArgs, null, tableName, false);
		while (c.moveToNext()) {
			LogWrap.l("Notifying " + baseUri);
			// Column 0 is _id, the only projected column; e.g. base News and id 12 give
			// .../News/12. Cursors register for descendants, so a cursor on the News list URI is
			// also reached.
			notifyChange(ContentUris.withAppendedId(baseUri, c.getInt(0)));
		}
		c.close();
	}

	/**
	 *
	 * @param uri
	 *            The row to update.
	 * @param values
	 *            A map of column names to new column values.
	 * @param selection
	 *            The select statement partial (ex: column_name = ?)
	 * @param selectionArgs
	 *            The args to replace the ? with specified order in selection
	 * @return The number of rows updated.
	 */
	private int updateAuthor(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case AUTHOR_ID:
			String finalWhere = "_id" +
					" = " + uri.getPathSegments().get(1);
			if (selection != null) {
				finalWhere = finalWhere + " AND " + selection;
			}
			count = db.update("Author", values, finalWhere,
					selectionArgs);
			break;
		case AUTHOR:
			count = db.update("Author", values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(uri);

		return count;
	}

	/**
	 *
	 * @param uri
	 *            The row to update.
	 * @param values
	 *            A map of column names to new column values.
	 * @param selection
	 *            The select statement partial (ex: column_name = ?)
	 * @param selectionArgs
	 *            The args to replace the ? with specified order in selection
	 * @return The number of rows updated.
	 */
	private int updateSchedules(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case SCHEDULES_ID:
			String finalWhere = "_id" +
					" = " + uri.getPathSegments().get(1);
			if (selection != null) {
				finalWhere = finalWhere + " AND " + selection;
			}
			count = db.update("Schedules", values, finalWhere,
					selectionArgs);
			break;
		case SCHEDULES:
			count = db.update("Schedules", values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Need to update the content provider
		notifyChange(uri);

		// return # of rows updated
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		// Suspend first, so that every notifyChange(Uri) made by the operations is queued until
		// the transaction has ended.
		this.setNotificationsSuspended(true);
		// All operations share one transaction, so they commit or roll back together.
		// getWritableDatabase returns the helper's cached instance, so begin, set and end all act
		// on the same database.
		databaseHelper.getWritableDatabase().beginTransaction();
		try {
			// If an operation throws, setTransactionSuccessful is skipped and endTransaction rolls
			// back every operation in the batch.
			ContentProviderResult[] result = super.applyBatch(operations);
			databaseHelper.getWritableDatabase().setTransactionSuccessful();
			return result;
		} finally {
			// The transaction ends before notifications resume, so observers re-query only after
			// commit or rollback. Queued URIs are sent in both cases.
			databaseHelper.getWritableDatabase().endTransaction();
			this.setNotificationsSuspended(false);
		}
	}


	/**
	 * The list keeps the order of the queued URIs; the set gives fast membership tests so that
	 * each URI is queued once.
	 */
	private volatile boolean mNotificationsSuspended;
	private LinkedList<Uri> mSuspendedNotifications = new LinkedList<Uri>();
	private Set<Uri> mSuspendedNotificationsSet = new HashSet<Uri>();

	protected void setNotificationsSuspended(boolean suspended) {
		mNotificationsSuspended = suspended;

		if (!suspended) {
			notifyOutstandingChanges();
		}
	}

	/**
	 * Sends queued URIs in FIFO order. Each URI is removed from the set after it is sent, so a
	 * later change can queue it again.
	 */
	protected void notifyOutstandingChanges() {
		// Under the same lock as notifyChange, so the queue is not changed while it drains.
		synchronized (mSuspendedNotificationsSet) {
			while (true) {
				Uri uri = mSuspendedNotifications.poll();
				if (uri == null) break;
				getContext().getContentResolver().notifyChange(uri, null);
				mSuspendedNotificationsSet.remove(uri);
			}
		}
	}

	/**
	 * helper function to notify the provider that an item has changed.
	 * if notifications are suspended, the uri is queued; a uri that is already
	 * queued is moved to the end, so that even if the same item has been changed multiple
	 * times, it will only be sent once
	 *
	 * @param uri the changed item
	 */
	protected void notifyChange(Uri uri) {
		if (mNotificationsSuspended) {
			// The list and the set are changed together under the set's lock, so they hold the
			// same URIs.
			synchronized (mSuspendedNotificationsSet) {
				if (mSuspendedNotificationsSet.contains(uri)) {
					mSuspendedNotifications.remove(uri);
				}
				mSuspendedNotifications.add(uri);
				mSuspendedNotificationsSet.add(uri);
			}
		} else {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	static class ProviderDatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Raising this runs onUpgrade, which drops every table and all stored data. Lowering it
		 * reaches the default onDowngrade, which throws.
		 */
		private static final int DATABASE_VERSION = 21;

		private static final String DATABASE_NAME = "Revolt.db";

		/**
		 * Used by onUpgrade to clear the sync preferences and start the sync service.
		 */
		private Context mContext;

		ProviderDatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Each feed table is created with the same shape, which queryFeed and the insert
			// helpers rely on.
			createFeedTable(db, "Search");
			createFeedTable(db, "Feed");
			createFeedTable(db, "Social");
			createFeedTable(db, "News");
			createFeedTable(db, "Hero");
			createFeedTable(db, "FeedVideo");

			// UNIQUE on feed_id with ON CONFLICT IGNORE is what turns the update-then-insert
			// helpers into upserts: a second insert for the same feed_id is skipped, not
			// duplicated.
			db.execSQL("CREATE TABLE FeedContent (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					  + "feed_id TEXT, "
					  + "content_type TEXT, "
					   + "date INTEGER, "
					   + "slug TEXT, "
					   + "title TEXT, "
					   + "teaser TEXT, "
					   + "tier INTEGER, "
					   + "author_id INTEGER, "
					   + "media_thumbnail TEXT, "
					   + "media_alternate TEXT, "
					   + "media_alternate_type TEXT, "
					   + "media_video TEXT, "
					   + "media_duration INTEGER, "
					   + "media_creator TEXT, "
					   + "content TEXT, "
					   + "hashtag TEXT, "
					   + "social_avatar TEXT, "
					   + "views INTEGER, "
					   + "video_id TEXT, "
					   + "UNIQUE ( 'feed_id' ) ON CONFLICT IGNORE );");
			db.execSQL("CREATE TABLE Author ("
					   + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					   + "author_id TEXT, "
					   + "author_name TEXT, "
					   + "handle TEXT, "
					   + "handle_id INTEGER, "
					   + "display_name TEXT "
					   + ", UNIQUE ( 'author_id' ) ON CONFLICT IGNORE );");
			db.execSQL("CREATE TABLE Schedules ("
					   + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					   + "programmingid TEXT, "
					   + "showid TEXT, "
					   + "title TEXT, "
					   + "slug TEXT, "
					   + "teaser TEXT, "
					   + "season INTEGER, "
					   + "rating_type_id INTEGER, "
					   + "rating TEXT, "
					   + "run_time INTEGER, "
					   + "host_id TEXT, "
					   + "user_type_id TEXT, "
					   + "user_type TEXT, "
					   + "host TEXT, "
					   + "guest_id TEXT, "
					   + "guest TEXT, "
					   + "media_url TEXT, "
					   + "air_time INTEGER, "
					   + "reminder INTEGER DEFAULT 0, "
					   + "UNIQUE ( 'programmingid' ) ON CONFLICT IGNORE );");

			db.execSQL("CREATE TABLE Video ("
					   + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					   + "feed_id TEXT, "
					   + "title TEXT, "
					   + "teaser TEXT, "
					   + "start_date INTEGER, "
					   + "creator TEXT, "
					   + "media_url TEXT, "
					   + "media_format_type TEXT, "
					   + "duration INTEGER, "
					   + "poster TEXT, "
					   + "thumbnail TEXT, "
					   + "revolt_url TEXT, "
					   + "views INTEGER,"
					   + " UNIQUE ("
					   + "'feed_id'"
					   + ")"
					   + " ON CONFLICT IGNORE"
					   + ");");
		}

		/**
		 * Membership only: a feed_id can appear at most once per feed table, and the content for
		 * it lives in FeedContent.
		 */
		private void createFeedTable(SQLiteDatabase db, final String tableName) {
			db.execSQL("CREATE TABLE " + tableName + " ("
								   + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								   + "feed_id TEXT"
								   + ", UNIQUE ( 'feed_id' ) ON CONFLICT IGNORE );");
		}


		// Drops all tables, clears the sync preferences and starts a new feed sync.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(RevoltProvider.class.getSimpleName(),
				  "Upgrading database from version " + oldVersion + " to "
				  + newVersion + ", which will destroy all old data");
			// Every table created in onCreate must be dropped here. onCreate uses plain CREATE
			// TABLE, which fails if a table still exists.
			db.execSQL("DROP TABLE IF EXISTS Feed");
			db.execSQL("DROP TABLE IF EXISTS News");
			db.execSQL("DROP TABLE IF EXISTS Social");
			db.execSQL("DROP TABLE IF EXISTS FeedContent");
			db.execSQL("DROP TABLE IF EXISTS Author");
			db.execSQL("DROP TABLE IF EXISTS Schedules");
			db.execSQL("DROP TABLE IF EXISTS Hero");
			db.execSQL("DROP TABLE IF EXISTS Video");
			db.execSQL("DROP TABLE IF EXISTS FeedVideo");
			db.execSQL("DROP TABLE IF EXISTS Search");

			// The stored sync state no longer matches the emptied tables, so it is cleared
			// together with them.
			SharedPreferences sharedPreferences = mContext.getSharedPreferences(RevoltSyncService.REVOLT_SYNC_PREFS, Context.MODE_PRIVATE);
			sharedPreferences.edit()
					.clear()
					.commit();

			// The service runs on its own, while the tables are recreated by onCreate below before
			// this method returns.
			Intent syncIntent = new Intent(mContext, RevoltSyncService.class);
			syncIntent.setAction(RevoltSyncService.SERVICE_ACTION_SYNC_THEFEED);
			mContext.startService(syncIntent);

			onCreate(db);
		}
	}
}
