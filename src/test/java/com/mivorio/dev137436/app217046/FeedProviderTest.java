package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.mivorio.dev137436.app217046.FeedContract.FeedsTable;
import com.mivorio.dev137436.app217046.FeedContract.VideosTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private Uri insertFeed(String link) {
        ContentValues values = new ContentValues();
        values.put("title", link);
        values.put("link", link);
        return resolver.insert(FeedsTable.CONTENT_URI, values);
    }

    private Uri insertVideo(long channelId, String videoId, String pubdate) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("video_id", videoId);
        values.put("title", "Title " + videoId);
        values.put("pubdate", pubdate);
        return resolver.insert(VideosTable.CONTENT_URI, values);
    }

    @Test
    public void insertingAKnownLinkReturnsTheExistingRowAndKeepsIt() {
        Uri first = insertFeed("http://example.test/feed");
        ContentValues stamp = new ContentValues();
        stamp.put("last_update", "2024-01-01 10:00:00");
        assertEquals(1, resolver.update(first, stamp, null, null));

        Uri second = insertFeed("http://example.test/feed");
        Uri other = insertFeed("http://example.test/other");

        assertEquals(first, second);
        assertTrue(ContentUris.parseId(other) != ContentUris.parseId(first));
        Cursor cursor = resolver.query(second, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getCount());
        assertEquals("2024-01-01 10:00:00", cursor.getString(cursor.getColumnIndexOrThrow("last_update")));
        cursor.close();
    }

    @Test
    public void selectionsTakeTheirValuesAsArguments() {
        long channel = ContentUris.parseId(insertFeed("http://example.test/feed"));
        long otherChannel = ContentUris.parseId(insertFeed("http://example.test/other"));
        insertVideo(channel, "a", "2024-01-01 00:00:00");
        insertVideo(channel, "b", "2024-03-01 00:00:00");
        insertVideo(otherChannel, "c", "2024-02-01 00:00:00");

        Cursor cursor = resolver.query(VideosTable.CONTENT_URI, new String[]{"video_id"},
                "channel_id = ?", new String[]{Long.toString(channel)}, "pubdate DESC");
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext())
            ids.add(cursor.getString(0));
        cursor.close();
        assertEquals(List.of("b", "a"), ids);

        // A quote in a value is data, not SQL.
        assertEquals(0, resolver.delete(VideosTable.CONTENT_URI, "video_id = ?", new String[]{"x' OR '1'='1"}));
        assertEquals(1, resolver.delete(VideosTable.CONTENT_URI, "video_id = ?", new String[]{"c"}));
    }

    @Test
    public void aRowUriNarrowsUpdateAndDeleteToThatRow() {
        long channel = ContentUris.parseId(insertFeed("http://example.test/feed"));
        Uri a = insertVideo(channel, "a", null);
        insertVideo(channel, "b", null);

        ContentValues values = new ContentValues();
        values.put("title", "New");
        assertEquals(1, resolver.update(a, values, null, null));
        assertEquals(0, resolver.update(a, values, "video_id = ?", new String[]{"b"}));
        assertEquals(1, resolver.delete(a, null, null));

        Cursor cursor = resolver.query(VideosTable.CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void changesAreNotifiedOnTheTableUri() {
        final List<Uri> notified = new ArrayList<>();
        resolver.registerContentObserver(VideosTable.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.add(uri);
            }
        });
        long channel = ContentUris.parseId(insertFeed("http://example.test/feed"));
        assertTrue(notified.isEmpty());

        insertVideo(channel, "a", null);
        assertEquals(List.of(VideosTable.CONTENT_URI), notified);
    }

    @Test
    public void aFailingBatchChangesNothing() throws Exception {
        long channel = ContentUris.parseId(insertFeed("http://example.test/feed"));
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(VideosTable.CONTENT_URI)
                .withValue("channel_id", channel).withValue("video_id", "a").build());
        // video_id is NOT NULL: this insert fails and the whole batch rolls back.
        operations.add(ContentProviderOperation.newInsert(VideosTable.CONTENT_URI)
                .withValue("channel_id", channel).build());
        try {
            resolver.applyBatch(FeedContract.AUTHORITY, operations);
            fail("batch should fail");
        } catch (RuntimeException | OperationApplicationException expected) {
            // the constraint failure
        }
        Cursor cursor = resolver.query(VideosTable.CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void dateUtilsReadsBackWhatItWrites() {
        String now = DateUtils.now();
        Date parsed = DateUtils.parse(now);
        assertNotNull(parsed);
        assertEquals(now, DateUtils.format(parsed));
        assertTrue(Math.abs(parsed.getTime() - System.currentTimeMillis()) < 5000);
        assertEquals(0L, DateUtils.parse("1970-01-01 00:00:00").getTime());

        assertNull(DateUtils.parse(null));
        assertNull(DateUtils.parse(""));
        assertNull(DateUtils.parse("yesterday"));
        assertNull(DateUtils.parse("2024-13-01 00:00:00"));
        assertNull(DateUtils.parse("2024-01-01 00:00:00 trailing"));
    }
}
