/*
 * Checks through the app's ContentResolver that a batch applied to the feed provider is all or
 * nothing. One feed row is inserted, then a batch of two video inserts is applied where the second
 * lacks video_id. Afterwards the videos table must hold no rows, so the first insert was undone
 * too. Either a RuntimeException or an OperationApplicationException counts as the expected
 * failure.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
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

    /**
     * The link doubles as the title; the returned row URI ends in the new id, which parseId reads
     * as the channel id.
     */
    private Uri insertFeed(String link) {
        ContentValues values = new ContentValues();
        values.put("title", link);
        values.put("link", link);
        return resolver.insert(FeedsTable.CONTENT_URI, values);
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
        // Queries every video row with no selection, so a count of 0 shows the first insert did
        // not survive the failed batch.
        Cursor cursor = resolver.query(VideosTable.CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
