/*
 * Tests the feed screen against a MockWebServer that serves an Atom feed built by
 * YouTubeServiceTest.atomFeed from the volatile feedIds, or a bare error status when feedStatus is
 * not 200. Robolectric only queues service starts, so runRequestedFetch pops the start the screen
 * asked for, runs YouTubeService.onHandleIntent on the test thread and drains the main looper.
 * shownTitles then polls until the list holds the expected number of rows and reads them after a
 * forced layout. setLastUpdate rewrites the last_update column of the feeds table row whose link
 * is the feed URL, so the tests can place a previous fetch four or six minutes back.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev137436.app217046.FeedContract.FeedsTable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The YouTube screen against a local feed server. The screen's feed URL resource names the
 * stand-in server's port, so the test screen points the same code at MockWebServer instead.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedActivityTest {
    public static class TestFeedActivity extends YouTubeFeedActivity {
        /**
         * Static so that the activity instance Robolectric creates can read it; setUp assigns this
         * server's feed URL before any screen opens.
         */
        static String url;

        @Override
        protected String getFeedUrl() {
            return url;
        }
    }

    public static class OtherFeedActivity extends TestFeedActivity {
        @Override
        protected String getFeedUrl() {
            // Same server and path under another channel_id, giving a second, distinct feed URL.
            return url.replace("UCtest", "UCother");
        }
    }

    private MockWebServer server;
    private Application app;
    private volatile String[] feedIds = {"v1", "v2", "v3"};
    private volatile int feedStatus = 200;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // startsWith ignores the query string, so both channel ids get the same entries;
                // any other path answers 404.
                if (request.getPath().startsWith("/feeds/videos.xml")) {
                    if (feedStatus != 200) {
                        return new MockResponse().setResponseCode(feedStatus);
                    }
                    return new MockResponse().setHeader("Content-Type", "application/atom+xml")
                            .setBody(YouTubeServiceTest.atomFeed("Channel", feedIds));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // This full URL, channel_id included, is also the link value that setLastUpdate matches in
        // the feeds table.
        TestFeedActivity.url = server.url("/feeds/videos.xml?channel_id=UCtest").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the YouTubeService start the screen asked for, if any; returns whether there was one. */
    private boolean runRequestedFetch() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return false;
        }
        // Fails the test if the screen started any service other than YouTubeService.
        assertEquals(YouTubeService.class.getName(), started.getComponent().getClassName());
        YouTubeService service = Robolectric.buildIntentService(YouTubeService.class, started).create().get();
        // Calling onHandleIntent directly runs the fetch on this thread, so it has finished when
        // the call returns.
        service.onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Waits for the CursorLoader (it queries on a background thread) to deliver the rows. */
    private List<String> shownTitles(TestFeedActivity activity, int expected) throws InterruptedException {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Up to 200 polls of 10 ms; the count must match exactly, so a reload that changes the row
        // count is waited for, and a count that never matches ends the loop and is caught by the
        // caller's assertions.
        for (int i = 0; i < 200 && recycler.getAdapter().getItemCount() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A 480 by 4000 pixel measure and layout makes the RecyclerView create a child view for
        // each row; without it there would be no children to read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.feed_title)).getText().toString();
            String description = ((TextView) row.findViewById(R.id.feed_description)).getText().toString();
            String date = ((TextView) row.findViewById(R.id.feed_date)).getText().toString();
            // Titles are "Title " plus the id, so substring(6) is the id: "Title v2" must carry
            // the description "About v2 & more".
            assertEquals("About " + title.substring(6) + " & more", description);
            // Every row's date must mention 2024, and the date text is the failure message.
            assertTrue(date, date.contains("2024"));
            titles.add(title);
        }
        return titles;
    }

    private ActivityController<TestFeedActivity> open() {
        return Robolectric.buildActivity(TestFeedActivity.class).setup();
    }

    private void setLastUpdate(String value) {
        ContentValues values = new ContentValues();
        // The value is expected in the string form DateUtils.format produces.
        values.put("last_update", value);
        app.getContentResolver().update(FeedsTable.CONTENT_URI, values, "link = ?",
                new String[]{TestFeedActivity.url});
    }

    @Test
    public void openingFetchesTheFeedAndListsEveryEntry() throws Exception {
        ActivityController<TestFeedActivity> controller = open();
        TestFeedActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.youtube_progress).getVisibility());
        assertEquals(activity.getString(R.string.youtube_activity_title),
                activity.getSupportActionBar().getTitle().toString());

        assertTrue(runRequestedFetch());

        // The rows come out in reverse of the feedIds order.
        assertEquals(List.of("Title v3", "Title v2", "Title v1"), shownTitles(activity, 3));
        assertEquals(View.GONE, activity.findViewById(R.id.youtube_progress).getVisibility());
        // A single request: opening the screen started exactly one fetch.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void reopeningWithinFiveMinutesDoesNotFetchAfterwardsItDoes() throws Exception {
        ActivityController<TestFeedActivity> first = open();
        runRequestedFetch();
        first.pause().stop().destroy();

        ActivityController<TestFeedActivity> second = open();
        // Right after a fetch the feed is fresh, so reopening starts no service and shows the
        // three stored rows.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(3, shownTitles(second.get(), 3).size());
        second.pause().stop().destroy();

        // Four minutes old is still within the five minute window, so no fetch is started.
        setLastUpdate(DateUtils.format(new Date(System.currentTimeMillis() - 4 * 60 * 1000)));
        open().pause().stop().destroy();
        assertNull(shadowOf(app).getNextStartedService());

        // Six minutes old is past the window, so opening starts a fetch.
        setLastUpdate(DateUtils.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        open();
        assertTrue(runRequestedFetch());
        // Only the six minute reopen added a request; the reopens at zero and four minutes added
        // none.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void refreshFetchesAtOnceAndDropsVideosGoneFromTheFeed() throws Exception {
        TestFeedActivity activity = open().get();
        runRequestedFetch();
        assertEquals(3, shownTitles(activity, 3).size());

        // A new count, so shownTitles waits for the reloaded rows.
        feedIds = new String[]{"v1", "v3", "v4", "v5"};
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(runRequestedFetch());

        // v2 is gone from both the feed and the list, v4 and v5 are new, and the order again
        // reverses feedIds.
        assertEquals(List.of("Title v5", "Title v4", "Title v3", "Title v1"), shownTitles(activity, 4));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void refreshAfterAnotherFeedOpenedFetchesItsOwnFeed() throws Exception {
        TestFeedActivity activity = open().get();
        runRequestedFetch();
        // A second screen on another channel, opened and fetched after the first, must not change
        // which feed the first screen refreshes.
        Robolectric.buildActivity(OtherFeedActivity.class).setup();
        runRequestedFetch();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh start carries its feed in the URL extra, and it must be the first screen's
        // own URL rather than the feed fetched most recently.
        assertEquals(TestFeedActivity.url, shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void aServerErrorKeepsTheListAndStopsTheSpinner() throws Exception {
        TestFeedActivity activity = open().get();
        runRequestedFetch();
        assertEquals(3, shownTitles(activity, 3).size());

        // The next fetch gets a 500 with no body.
        feedStatus = 500;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The spinner runs from the service's FEED_STARTING until its FEED_PROCESSED.
        app.sendBroadcast(new Intent("com.mivorio.dev137436.app217046.intent.action.FEED_STARTING")
                .putExtra("URL", TestFeedActivity.url));
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // A non-null action view on the refresh item is the spinner, set once FEED_STARTING has
        // been received.
        assertNotNull(refresh.getActionView());
        assertTrue(runRequestedFetch());

        // The failed fetch must still clear the spinner, and the three rows from before must
        // remain.
        assertNull(refresh.getActionView());
        assertEquals(List.of("Title v3", "Title v2", "Title v1"), shownTitles(activity, 3));
    }
}
