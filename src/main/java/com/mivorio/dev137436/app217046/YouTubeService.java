/*
 * onHandleIntent chains fetch, parse and store on the IntentService worker thread, one request at
 * a time. parse turns the XML into a Feed of Entry objects. store then matches those entries by
 * video id against the channel's stored rows to build updates, inserts and, optionally, deletes.
 * Exceptions from any step are only logged.
 */
package com.mivorio.dev137436.app217046;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Xml;

import com.mivorio.dev137436.app217046.FeedContract.FeedsTable;
import com.mivorio.dev137436.app217046.FeedContract.VideosTable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Fetches a channel's Atom feed (the YouTube videos.xml format) and writes its entries into the
 * feed provider under the channel's feed row. Started with "URL", "CHANNEL_ID" and
 * "REMOVE_ITEMS_NOT_IN_FEED"; broadcasts FEED_STARTING, then FEED_PROCESSED whether or not the
 * fetch worked. A failed fetch or parse leaves the stored videos as they were.
 */
public class YouTubeService extends IntentService {
    public static final String ACTION_FEED_STARTING = "com.mivorio.dev137436.app217046.intent.action.FEED_STARTING";
    public static final String ACTION_FEED_PROCESSED = "com.mivorio.dev137436.app217046.intent.action.FEED_PROCESSED";

    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_CHANNEL_ID = "CHANNEL_ID";
    public static final String EXTRA_REMOVE_ITEMS_NOT_IN_FEED = "REMOVE_ITEMS_NOT_IN_FEED";

    /**
     * parse compares element namespaces against these URIs, which works only because namespace
     * processing is switched on.
     */
    static final String NS_ATOM = "http://www.w3.org/2005/Atom";
    static final String NS_YT = "http://www.youtube.com/xml/schemas/2015";
    static final String NS_MEDIA = "http://search.yahoo.com/mrss/";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 20000;

    /** One feed entry as read from the feed. */
    static class Entry {
        String videoId;
        String title;
        String description;
        String published;
        String thumbnail;
    }

    /** The feed's title and entries. */
    static class Feed {
        String title;
        final List<Entry> entries = new ArrayList<Entry>();
    }

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        long channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1);
        boolean removeOthers = intent.getBooleanExtra(EXTRA_REMOVE_ITEMS_NOT_IN_FEED, false);

        sendBroadcast(newBroadcast(ACTION_FEED_STARTING, url));

        try {
            store(channelId, fetch(url), removeOthers);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sendBroadcast(newBroadcast(ACTION_FEED_PROCESSED, url));
        }
    }

    private Intent newBroadcast(final String action, final String url) {
        Intent broadcast = new Intent(action);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match, since every category on
        // an Intent has to appear in the filter; setPackage keeps delivery inside this app.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_URL, url);
        return broadcast;
    }

    /**
     * The Accept value allows the three XML types. The stream is closed before the connection is
     * disconnected, and both happen even when parse throws.
     */
    private Feed fetch(final String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = HttpDownloader.openConnection(url,
                "application/atom+xml, application/xml, text/xml", null, CONNECT_TIMEOUT, READ_TIMEOUT);
        try {
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads an Atom feed: its title, and per entry yt:videoId, title, published,
     * media:group/media:description and the url of media:group/media:thumbnail. Entries without a
     * video id are skipped. A document whose root is not an Atom feed is an error.
     */
    static Feed parse(final InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Required because every check below compares getNamespace with NS_ATOM, NS_YT or
        // NS_MEDIA, and without it the namespace would be empty.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect it from the XML declaration or byte order mark.
        parser.setInput(in, null);

        // nextTag skips the prolog and whitespace to the root element, so a document with a root
        // such as <rss> fails the check below.
        parser.nextTag();
        if (!NS_ATOM.equals(parser.getNamespace()) || !"feed".equals(parser.getName()))
            throw new XmlPullParserException("Not an Atom feed: " + parser.getName(), parser, null);

        Feed feed = new Feed();
        Entry entry = null;
        // The root has depth 1, so the feed's own children are at depth 2 and an entry's direct
        // children at depth 3. entry is non-null exactly while the parser is inside an entry
        // element.
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG) {
                // On the entry's end tag, the entry is kept only with a non-empty video id. entry
                // is reset either way, so later depth-2 titles count as the feed's again.
                if (entry != null && parser.getDepth() == 2 && isTag(parser, NS_ATOM, "entry")) {
                    if (entry.videoId != null && !entry.videoId.isEmpty())
                        feed.entries.add(entry);
                    entry = null;
                }
                continue;
            }
            if (event != XmlPullParser.START_TAG)
                continue;

            if (entry == null) {
                if (parser.getDepth() == 2 && isTag(parser, NS_ATOM, "entry"))
                    entry = new Entry();
                else if (parser.getDepth() == 2 && isTag(parser, NS_ATOM, "title"))
                    feed.title = parser.nextText().trim();
            } else if (parser.getDepth() == 3 && isTag(parser, NS_YT, "videoId")) {
                // nextText consumes the element's text and leaves the parser on its END_TAG, so
                // the loop's next call moves past it without handling it.
                entry.videoId = parser.nextText().trim();
            } else if (parser.getDepth() == 3 && isTag(parser, NS_ATOM, "title")) {
                entry.title = parser.nextText().trim();
            } else if (parser.getDepth() == 3 && isTag(parser, NS_ATOM, "published")) {
                entry.published = parser.nextText().trim();
            } else if (isTag(parser, NS_MEDIA, "description") && entry.description == null) {
                entry.description = parser.nextText().trim();
            } else if (isTag(parser, NS_MEDIA, "thumbnail") && entry.thumbnail == null) {
                // Only the url attribute is kept. A thumbnail without one leaves the field null,
                // so a later thumbnail can still fill it.
                entry.thumbnail = parser.getAttributeValue(null, "url");
            }
        }
        return feed;
    }

    private static boolean isTag(final XmlPullParser parser, final String namespace, final String name) {
        return namespace.equals(parser.getNamespace()) && name.equals(parser.getName());
    }

    /**
     * Atom dates ("2015-03-06T21:40:57+00:00", or with Z) in the provider's DateUtils format;
     * text in any other form is kept as it is.
     */
    static String toStoredDate(final String published) {
        if (published == null) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        // The XXX pattern accepts both "+00:00" offsets and a literal "Z". This ParsePosition
        // overload returns null instead of throwing.
        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(published, position);
        // The index must reach the end, so text with anything trailing, such as fractional seconds
        // or extra words, is stored unchanged.
        if (date != null && position.getIndex() == published.length()) {
            return DateUtils.format(date);
        }
        return published;
    }

    /**
     * One batch, so the list reloads once: the feed's title on its row, an update for each video
     * already stored for the channel, an insert for each new one and, when asked, a delete for
     * each stored video the feed no longer lists.
     */
    private void store(final long channelId, final Feed feed, final boolean removeOthers)
            throws RemoteException, OperationApplicationException {
        String channel = Long.toString(channelId);
        // Maps each stored video id to its row _ID for the channel; when a video id occurs twice,
        // the row read last is the one kept.
        Map<String, Long> stored = new HashMap<String, Long>();
        Cursor cursor = getContentResolver().query(VideosTable.CONTENT_URI,
                new String[]{VideosTable._ID, VideosTable.VIDEO_ID},
                VideosTable.CHANNEL_ID + " = ?", new String[]{channel}, null);
        try {
            while (cursor.moveToNext())
                stored.put(cursor.getString(1), cursor.getLong(0));
        } finally {
            cursor.close();
        }

        // One timestamp is taken for the whole batch, so every row written in this run shares the
        // same LAST_UPDATE.
        String now = DateUtils.now();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        if (feed.title != null && !feed.title.isEmpty()) {
            operations.add(ContentProviderOperation
                    .newUpdate(ContentUris.withAppendedId(FeedsTable.CONTENT_URI, channelId))
                    .withValue(FeedsTable.TITLE, feed.title)
                    .build());
        }

        Set<String> inFeed = new HashSet<String>();
        for (Entry entry : feed.entries) {
            // A video id repeated in the feed is written once, from its first entry. inFeed also
            // records what the feed lists, for the deletes below.
            if (!inFeed.add(entry.videoId))
                continue;

            ContentValues values = new ContentValues();
            // A field the entry lacks is put as null, so an update clears the stored value.
            values.put(VideosTable.TITLE, entry.title);
            values.put(VideosTable.DESCRIPTION, entry.description);
            values.put(VideosTable.PUBDATE, toStoredDate(entry.published));
            values.put(VideosTable.THUMB, entry.thumbnail);
            values.put(VideosTable.LAST_UPDATE, now);

            Long rowId = stored.get(entry.videoId);
            if (rowId != null) {
                operations.add(ContentProviderOperation
                        .newUpdate(ContentUris.withAppendedId(VideosTable.CONTENT_URI, rowId))
                        .withValues(values)
                        .build());
            } else {
                values.put(VideosTable.CHANNEL_ID, channelId);
                values.put(VideosTable.VIDEO_ID, entry.videoId);
                operations.add(ContentProviderOperation
                        .newInsert(VideosTable.CONTENT_URI)
                        .withValues(values)
                        .build());
            }
        }

        if (removeOthers) {
            // Runs only when removeOthers is set, and queues a delete for every stored row whose
            // video id the feed did not list.
            for (Map.Entry<String, Long> row : stored.entrySet()) {
                if (!inFeed.contains(row.getKey())) {
                    operations.add(ContentProviderOperation
                            .newDelete(ContentUris.withAppendedId(VideosTable.CONTENT_URI, row.getValue()))
                            .build());
                }
            }
        }

        // Skipped when there is nothing to do; otherwise all operations go to
        // FeedContract.AUTHORITY in the order they were built.
        if (!operations.isEmpty())
            getContentResolver().applyBatch(FeedContract.AUTHORITY, operations);
    }
}
