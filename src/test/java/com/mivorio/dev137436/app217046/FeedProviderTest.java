package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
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

    private Uri insertVideo(long channelId, String videoId) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("video_id", videoId);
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
    public void aRowUriNarrowsUpdateAndDeleteToThatRow() {
        long channel = ContentUris.parseId(insertFeed("http://example.test/feed"));
        Uri a = insertVideo(channel, "a");
        insertVideo(channel, "b");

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
}
