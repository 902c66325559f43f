package tv.revolt.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class RevoltContract {
    /**
     * Provider authority used in every URI below; ReminderService also uses it as the authority of
     * its alarm intents' data URIs.
     */
    public static final String AUTHORITY = "tv.revolt.android";
    public static final String SCHEME = "content://";

    /**
     * Private constructor: the outer class only groups constants and nested contract classes.
     */
    private RevoltContract() {
    }
    
    /**
     * Contract for the Video table; BaseColumns contributes the _ID and _COUNT column names.
     */
    public static final class Video implements BaseColumns {
        
        public static final String TABLE_NAME = "Video";
        
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY
                    + "/" + TABLE_NAME + "/");
            
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME);
        
        /**
         * The dir type describes a multi-row result and the item type a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.npike.video";
        
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.npike.video";
        
        /**
         * ORDER BY fragment on the start_date column (COLUMN_NAME_START_DATE), newest first.
         */
        public static final String DEFAULT_SORT_ORDER = "start_date desc";

        public static final String COLUMN_NAME_FEED_ID = "feed_id";
        
        public static final String COLUMN_NAME_TITLE = "title";
        
        public static final String COLUMN_NAME_CREATOR = "creator";
        
        public static final String COLUMN_NAME_TEASER = "teaser";
        
        public static final String COLUMN_NAME_MEDIA_URL = "media_url";

        public static final String COLUMN_NAME_MEDIA_FORMAT_TYPE = "media_format_type";
        
        public static final String COLUMN_NAME_REVOLT_URL = "revolt_url";

        public static final String COLUMN_NAME_VIEWS = "views";
        
        public static final String COLUMN_NAME_START_DATE = "start_date";
        
        public static final String COLUMN_NAME_POSTER = "poster";
        
        public static final String COLUMN_NAME_THUMBNAIL = "thumbnail";
        
        public static final String COLUMN_NAME_DURATION = "duration";         
        
        public static final int ID_PATH_POSITION = 1;

        private Video() {
        }
        
    }
    
    /**
     * Contract for the Schedules table, whose rows ReminderService looks up by _ID to toggle and
     * deliver reminders.
     */
    public static final class Schedules implements BaseColumns {
        
        public static final String TABLE_NAME = "Schedules";
        
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + "/"
                    + TABLE_NAME + "/");
            
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME);
        
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.npike.schedules";
        
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.npike.schedules";
        
        /**
         * ORDER BY fragment sorting schedules alphabetically by the title column.
         */
        public static final String DEFAULT_SORT_ORDER = "title asc";

        public static final String COLUMN_NAME_PROGRAMMINGID = "programmingid";
        
        public static final String COLUMN_NAME_SLUG = "slug";
        
        public static final String COLUMN_NAME_SHOWID = "showid";
        
        public static final String COLUMN_NAME_USER_TYPE = "user_type";
        
        public static final String COLUMN_NAME_USER_TYPE_ID = "user_type_id";
        
        public static final String COLUMN_NAME_SEASON = "season";
        
        public static final String COLUMN_NAME_RUN_TIME = "run_time";
        
        public static final String COLUMN_NAME_RATING_TYPE_ID = "rating_type_id";
        
        public static final String COLUMN_NAME_RATING = "rating";

        /**
         * Holds epoch milliseconds: ReminderService compares it with System.currentTimeMillis()
         * and subtracts ten minutes in milliseconds from it.
         */
        public static final String COLUMN_NAME_AIR_TIME = "air_time";
        
        public static final String COLUMN_NAME_TITLE = "title";
        
        public static final String COLUMN_NAME_HOST_ID = "host_id";
        
        public static final String COLUMN_NAME_HOST = "host";
        
        public static final String COLUMN_NAME_GUEST_ID = "guest_id";
        
        public static final String COLUMN_NAME_GUEST = "guest";
        
        public static final String COLUMN_NAME_MEDIA_URL = "media_url";
        
        public static final String COLUMN_NAME_TEASER = "teaser";

        /**
         * Integer flag, 1 for on and 0 for off; ReminderService flips it and re-checks it when a
         * reminder alarm fires.
         */
        public static final String COLUMN_NAME_REMINDER = "reminder";

        /**
         * Same path rule as Video: segment 1 of .../Schedules/42 is the id 42.
         */
        public static final int ID_PATH_POSITION = 1;

        private Schedules() {
        }
        
    }

    /**
     * Contract for the Author table, built on the same URI pattern as Video and Schedules.
     */
    public static final class Author implements BaseColumns {
        public static final String TABLE_NAME = "Author";


        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME + "/");


        public static final Uri CONTENT_URI
                = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME);


        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.revolt.author";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.revolt.author";


        /**
         * ORDER BY fragment on the handle_id column (COLUMN_NAME_HANDLE_ID), ascending.
         */
        public static final String DEFAULT_SORT_ORDER = "handle_id asc";


        /**
         * column names
         */
        public static final String COLUMN_NAME_AUTHOR_ID = "author_id";
        public static final String COLUMN_NAME_HANDLE_ID = "handle_id";
        public static final String COLUMN_NAME_AUTHOR_NAME = "author_name";

        public static final String COLUMN_NAME_HANDLE = "handle";
        public static final String COLUMN_NAME_DISPLAY_NAME = "display_name";



        public static final int ID_PATH_POSITION = 1;

        private Author() {
        }
    }

    /**
     * Not final, so the Feed subclasses can extend it. It has no fixed URI constants because the
     * URI depends on which subclass's table name is used.
     */
    public static class Feed implements BaseColumns {

        public static final String TABLE_NAME = "Feed";
        public static Uri getContentUri(String tableName) {
            return Uri.parse(SCHEME + AUTHORITY + "/" + tableName);
        }

        /**
         * Same URI with a trailing slash, as the base for ContentUris.withAppendedId.
         */
        public static Uri getContentUriBase(String tableName) {
            return Uri.parse(SCHEME + AUTHORITY + "/" + tableName + "/");
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.revolt.feed";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.revolt.feed";

        public static final String DEFAULT_SORT_ORDER = "date desc";

        /**
         * column names
         */

        public static final String COLUMN_NAME_FEED_ID = "feed_id";

        public static final int ID_PATH_POSITION = 1;

        /**
         * Private, yet the nested subclasses below may call it through super(), since they sit in
         * the same top-level class.
         */
        private Feed() {
        }
    }

    /**
     * Inherits all of Feed's constants and helpers; only the hiding TABLE_NAME differs.
     */
    public static final class FeedVideo extends Feed {
        public static final String TABLE_NAME = "FeedVideo";

        public FeedVideo() {
            super();
        }
    }

    public static final class FeedNews extends Feed {
        /**
         * The table name here is News, not the class name.
         */
        public static final String TABLE_NAME = "News";

        public FeedNews() {
            super();
        }
    }

    public static final class FeedSocial extends Feed {
        public static final String TABLE_NAME = "Social";

        public FeedSocial() {
            super();
        }
    }

    public static final class FeedHero extends Feed {
        public static final String TABLE_NAME = "Hero";

        public FeedHero() {
            super();
        }
    }

    public static final class FeedSearch extends Feed {
        public static final String TABLE_NAME = "Search";

        public FeedSearch() {
            super();
        }
    }

    /**
     * Contract for the FeedContent table, using the same fixed CONTENT_URI and CONTENT_ID_URI_BASE
     * pattern as Video.
     */
    public static class FeedContent implements BaseColumns {
        public static final String TABLE_NAME = "FeedContent";

        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME + "/");


        public static final Uri CONTENT_URI
                = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME);


        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.revolt.feed";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.revolt.feed";


        /**
         * ORDER BY fragment on COLUMN_NAME_DATE, newest first.
         */
        public static final String DEFAULT_SORT_ORDER = "date desc";

        public static final String JOIN_COLUMN_NAME_ID = "join_id";


        public static final String COLUMN_NAME_FEED_ID = "feed_id";
        public static final String COLUMN_NAME_VIDEO_ID = "video_id";


        /**
         * column names
         */
        public static final String COLUMN_NAME_SOCIAL_AVATAR = "social_avatar";

        public static final String COLUMN_NAME_AUTHOR_ID = "author_id";

        public static final String COLUMN_NAME_CONTENT = "content";


        public static final String COLUMN_NAME_SLUG = "slug";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_TIER = "tier";


        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_HASHTAG = "hashtag";

        public static final String COLUMN_NAME_CONTENT_TYPE = "content_type";


        public static final String COLUMN_NAME_TEASER = "teaser";



        public static final String COLUMN_NAME_MEDIA_DURATION = "media_duration";

        public static final String COLUMN_NAME_VIEWS = "views";
        public static final String COLUMN_NAME_MEDIA_CREATOR = "media_creator";




        public static final String COLUMN_NAME_MEDIA_THUMBNAIL = "media_thumbnail";
        public static final String COLUMN_NAME_MEDIA_VIDEO = "media_video";
        public static final String COLUMN_NAME_MEDIA_ALTERNATE = "media_alternate";
        public static final String COLUMN_NAME_MEDIA_ALTERNATE_TYPE = "media_alternate_type";

        /**
         * Segment 1 of .../FeedContent/9 is the row id 9.
         */
        public static final int ID_PATH_POSITION = 1;

        private FeedContent() {
        }
    }


    
}
