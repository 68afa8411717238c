/*
 * Runs YouTubeService inside Robolectric against a local MockWebServer and checks which video ids
 * it stores for a channel. Each test inserts a feed row through the content resolver, queues one
 * HTTP response, then calls onHandleIntent directly so the work finishes before the assertions
 * read the videos table back. A fresh server is started before each test and shut down after it,
 * so queued responses never leak between tests.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.mivorio.dev137436.app217046.FeedContract.FeedsTable;
import com.mivorio.dev137436.app217046.FeedContract.VideosTable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouTubeServiceTest {
    private MockWebServer server;
    private Application app;
    private ContentResolver resolver;

    /** An Atom feed in YouTube's videos.xml shape, one entry per id, published a day apart. */
    static String atomFeed(String channelTitle, String... videoIds) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n"
                + " <id>yt:channel:UCtest</id><yt:channelId>UCtest</yt:channelId>\n"
                + " <title>" + channelTitle + "</title>\n"
                + " <author><name>" + channelTitle + "</name></author>\n");
        // The loop index sets the published day, so the first id gets 2024-05-01 and the third
        // 2024-05-03; %02d pads the day to two digits, which keeps the dates valid for up to 31
        // ids.
        for (int i = 0; i < videoIds.length; i++) {
            String id = videoIds[i];
            xml.append(" <entry>\n  <id>yt:video:").append(id).append("</id>\n")
                    .append("  <yt:videoId>").append(id).append("</yt:videoId>\n")
                    .append("  <title>Title ").append(id).append("</title>\n")
                    .append("  <link rel=\"alternate\" href=\"https://www.youtube.com/watch?v=").append(id).append("\"/>\n")
                    .append("  <published>2024-05-").append(String.format("%02d", i + 1)).append("T10:15:00+00:00</published>\n")
                    .append("  <media:group>\n   <media:title>Media ").append(id).append("</media:title>\n")
                    .append("   <media:thumbnail url=\"http://127.0.0.1:1/thumbs/").append(id).append(".png\" width=\"480\" height=\"360\"/>\n")
                    .append("   <media:description>About ").append(id).append(" &amp; more</media:description>\n")
                    .append("  </media:group>\n </entry>\n");
        }
        return xml.append("</feed>\n").toString();
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private long insertFeed(String url) {
        ContentValues values = new ContentValues();
        // The feed's URL is stored as both its title and its link.
        values.put("title", url);
        values.put("link", url);
        // The new row's id is the number at the end of the URI that insert returns, and it is
        // passed to the service as the channel id.
        return ContentUris.parseId(resolver.insert(FeedsTable.CONTENT_URI, values));
    }

    private void runService(String url, long channelId) {
        Intent intent = new Intent(app, YouTubeService.class);
        intent.putExtra("URL", url);
        intent.putExtra("CHANNEL_ID", channelId);
        // With this flag set, a run that parsed a feed could delete stored videos missing from it,
        // which the second half of the test relies on.
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        // create() runs the service's onCreate before onHandleIntent is called on the same thread.
        YouTubeService service = Robolectric.buildIntentService(YouTubeService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    /** The channel's stored video ids. */
    private List<String> videos(long channelId) {
        List<String> ids = new ArrayList<>();
        // No sort order is given, so the ids come back in the provider's default order.
        Cursor cursor = resolver.query(VideosTable.CONTENT_URI, new String[]{"video_id"},
                "channel_id = ?", new String[]{Long.toString(channelId)}, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void entriesWithoutIdAreSkippedARepeatedIdCountsOnceAndANonFeedChangesNothing() {
        String url = server.url("/feeds/videos.xml").toString();
        long channel = insertFeed(url);
        // The v1 entry appears twice, and the v2 entry keeps its Atom id but loses its yt:videoId
        // element.
        server.enqueue(new MockResponse().setBody(atomFeed("C", "v1", "v1", "v2")
                .replace("<yt:videoId>v2</yt:videoId>", "")));
        runService(url, channel);
        // Exactly one v1 shows that the duplicate was stored once and that v2 was dropped for
        // lacking a yt:videoId.
        assertEquals(List.of("v1"), videos(channel));

        // MockWebServer serves queued responses in order, so this HTML page answers the second
        // run.
        server.enqueue(new MockResponse().setBody("<html><body>not a feed</body></html>"));
        runService(url, channel);
        // v1 survives although removal is on, so a body that is not a feed deletes nothing.
        assertEquals(List.of("v1"), videos(channel));
    }
}
