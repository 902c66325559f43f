/*
 * Each test opens SearchActivity with an ACTION_SEARCH intent and runs the services it started. It
 * then waits until the list's cursor rows carry the expected titles. Saved queries are read back
 * by querying the suggestion provider the way the search UI does. tearDown closes the screens
 * TestServer.open opened, and the test that builds its own controller ends that screen itself.
 */
package tv.revolt.android;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import tv.revolt.android.provider.RevoltSearchSuggestionProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search as the system delivers it: an ACTION_SEARCH intent to SearchActivity, the sync the screen
 * starts run against the stand-in server, then the list and the recent-suggestions provider.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SearchActivityTest {
    private RevoltApplication mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestServer.startApp();
    }

    /**
     * Ends the screens, so that no load they have running in the background reaches the next test.
     */
    @After
    public void tearDown() {
        TestServer.closeScreens();
    }

    @Test
    public void searchShowsMatchesAndRecordsTheQuery() throws Exception {
        SearchActivity activity = TestServer.open(SearchActivity.class, search("vinyl"));
        assertResults(activity, "Vinyl Sales Keep Climbing");
        // Waited for, not asserted at once, because the query reaches the provider some time after
        // the screen opens.
        waitForSuggestion("vin", "vinyl");
    }

    /**
     * A search from the open screen comes as a new intent, once the fragment's menu exists.
     */
    @Test
    public void aNewSearchReplacesTheResults() throws Exception {
        // Built by hand instead of through TestServer.open, so the same controller can deliver a
        // second intent.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, search("vinyl")).setup();
        assertResults(screen.get(), "Vinyl Sales Keep Climbing");
        // Delivers onNewIntent to the live activity. The second result list must replace the
        // first, not add to it.
        screen.newIntent(search("tickets"));
        assertResults(screen.get(), "Festival Tickets Go On Sale Friday", "Tickets for the winter tour are live.");
        // Takes the screen through pause, stop and destroy within this test.
        screen.pause().stop().destroy();
    }

    @Test
    public void clearHistoryEmptiesTheSuggestions() throws Exception {
        SearchActivity activity = TestServer.open(SearchActivity.class, search("vinyl"));
        waitForSuggestion("vin", "vinyl");
        // clickMenuItem returns whether the activity handled the item, so the item must exist by
        // now.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_clear_search_history));
        // Checked right after the click, with no waiting, so the clear must be finished by the
        // time the click returns.
        assertEquals(0, suggestions("").size());
    }

    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /**
     * Runs the sync the screen started, then waits for the list to show these titles.
     */
    private void assertResults(SearchActivity activity, String... expected) throws Exception {
        TestServer.runStartedServices(mApp);
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        final List<String> want = Arrays.asList(expected);
        // If idleUntil fails, the finally block asserts again. The error then names the expected
        // and the actual titles.
        try {
            TestServer.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return titles(list).equals(want);
                }
            });
        } finally {
            assertEquals(want, titles(list));
        }
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // A missing adapter counts as no rows. Rows that are not cursors are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Cursor) {
                titles.add(((Cursor) row).getString(((Cursor) row).getColumnIndex("title")));
            }
        }
        return titles;
    }

    private void waitForSuggestion(final String typed, final String query) throws Exception {
        TestServer.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the provider until the typed prefix lists the query.
                return suggestions(typed).contains(query);
            }
        });
    }

    /**
     * What the SearchView's suggestion list would show for the typed text.
     */
    private List<String> suggestions(String typed) {
        // The URI shape the search UI uses to ask for suggestions, under the provider's authority.
        Uri uri = Uri.parse("content://" + RevoltSearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The typed text is the only selection argument.
        Cursor c = mApp.getContentResolver().query(uri, null, null, new String[] { typed }, null);
        List<String> texts = new ArrayList<String>();
        // Collects SUGGEST_COLUMN_TEXT_1 of every row, and the cursor is closed before returning.
        while (c.moveToNext()) {
            texts.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        c.close();
        return texts;
    }
}
