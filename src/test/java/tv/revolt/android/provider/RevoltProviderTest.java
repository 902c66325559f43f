/*
 * Runs inserts, a batch, queries and a delete against RevoltProvider through the application's
 * ContentResolver. The NEWS uri reads feed rows joined to their content and author. That join is
 * how the batch test sees a title and an author name it never inserted on that uri.
 */
package tv.revolt.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * RevoltProvider through a ContentResolver. A plain Application keeps RevoltApplication.onCreate,
 * which a JVM can run once, out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RevoltProviderTest {

    /**
     * The feed uri for the name "News"; rows inserted here are read back through it.
     */
    private static final Uri NEWS = RevoltContract.Feed.getContentUri("News");

    private ContentResolver mResolver;

    /**
     * The provider is the one the manifest registers.
     */
    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private ContentValues content(String feedId, String title) {
        ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("content_type", "news");
        values.put("title", title);
        return values;
    }

    @Test
    public void insertOfAKnownFeedIdUpdatesTheRow() {
        // Both inserts use the same feed_id. The second returns the same uri and replaces the
        // title, so FeedContent keeps one row per feed_id.
        Uri first = mResolver.insert(RevoltContract.FeedContent.CONTENT_URI, content("f1", "Old"));
        Uri second = mResolver.insert(RevoltContract.FeedContent.CONTENT_URI, content("f1", "New"));

        assertEquals(first, second);
        Cursor c = mResolver.query(RevoltContract.FeedContent.CONTENT_URI, new String[] { "title" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // "New" shows that the later values overwrite the row rather than being dropped.
        assertEquals("New", c.getString(0));
        c.close();
    }

    @Test
    public void batchOfAnItemIsReadBackThroughTheJoin() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(RevoltContract.Author.CONTENT_URI)
                .withValue("author_id", "a1").withValue("author_name", "Ada").build());
        operations.add(ContentProviderOperation.newInsert(NEWS).withValue("feed_id", "f2").build());
        // withValueBackReference sets author_id from the result of operation 0, the author insert.
        // This links the content to the author row without knowing its id beforehand.
        operations.add(ContentProviderOperation.newInsert(RevoltContract.FeedContent.CONTENT_URI)
                .withValues(content("f2", "Headline")).withValueBackReference("author_id", 0).build());
        // One result comes back per operation; applyBatch throws instead if an operation fails.
        assertEquals(3, mResolver.applyBatch(RevoltContract.AUTHORITY, operations).length);

        Cursor c = mResolver.query(NEWS, new String[] { "feed_id", "title", "author_name" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("f2", c.getString(0));
        assertEquals("Headline", c.getString(1));
        assertEquals("Ada", c.getString(2));
        // Exactly one row comes back, so the join with content and author does not repeat the feed
        // item.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void deleteRemovesOnlyTheSelectedRow() {
        ContentValues values = new ContentValues();
        values.put("feed_id", "f3");
        mResolver.insert(NEWS, values);
        // The same ContentValues is reused; put replaces feed_id, so the second insert adds row
        // f4.
        values.put("feed_id", "f4");
        mResolver.insert(NEWS, values);

        // delete returns how many rows it removed: 1 here, for f3 only.
        assertEquals(1, mResolver.delete(NEWS, "feed_id=?", new String[] { "f3" }));
        Cursor c = mResolver.query(NEWS, new String[] { "feed_id" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("f4", c.getString(0));
        assertFalse(c.moveToNext());
        c.close();
    }
}
