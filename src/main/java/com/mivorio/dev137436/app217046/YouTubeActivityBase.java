/*
 * Base activity that lists the videos of one YouTube feed in a RecyclerView and keeps them fresh
 * through YouTubeService. Subclasses supply the feed URL, the adapter and the progress UI.
 * refreshFeed makes sure a feeds row exists and reads its last_update to decide whether to reload.
 * If it reloads, it registers a response receiver and starts the service. The service's broadcasts
 * drive the refresh animation, and when processing ends the receiver stamps last_update. A cursor
 * loader queries the feed's videos by channel id, newest first. onPause unregisters the receivers
 * and stops the service, and onResume registers again and refreshes.
 */
package com.mivorio.dev137436.app217046;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.mivorio.dev137436.app217046.FeedContract.FeedsTable;
import com.mivorio.dev137436.app217046.FeedContract.VideosTable;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FeedAdapter adapter;

    /**
     * -1 means not resolved yet, so onCreate resolves it only once.
     */
    int adProvider = -1;

    /**
     * Set by onCreate from the subclass's URL; both receivers compare broadcast URLs against it.
     */
    private String feedUrl;
    /**
     * Stays -1 until refreshFeed reads the feeds row. The loader's selection and the last_update
     * writes use it.
     */
    private long channelId = -1;
    private int fetchAttempts = 0;
    private int errorCount = 0;
    private int cacheHits = 0;
    private int loadCount = 0;

    private MenuItem refreshItem;
    /**
     * Records a refresh that started before the menu existed, so onCreateOptionsMenu can show the
     * animation later.
     */
    private boolean pendingRefresh;

    /**
     * A non-null value also means a load is in progress, and refreshFeed does nothing while it is
     * set.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String sourceUrl = intent.getStringExtra("URL");

            // Only broadcasts for this activity's own feed URL start the animation.
            if (sourceUrl != null && sourceUrl.equals(feedUrl))
                startRefreshAnimation();
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String sourceUrl = intent.getStringExtra("URL");
            boolean processing = intent.getBooleanExtra("STARTING", false);

            // A FEED_STARTING action starts the animation whatever its URL.
            if (intent.getAction().equals("com.mivorio.dev137436.app217046.intent.action.FEED_STARTING")) {
                startRefreshAnimation();
            } else if (sourceUrl != null && sourceUrl.equals(feedUrl)) {
                // A STARTING extra of true means the service is still working; false means this
                // feed is done.
                if(processing) {
                    startRefreshAnimation();
                } else {
                    stopRefreshAnimation();
                    // Unregistering clears responseReceiver, so later refreshFeed calls can run
                    // again.
                    unregisterResponseReceiver();

                    String now = DateUtils.now();
                    ContentResolver resolver = getContentResolver();

                    // Update last_update
                    ContentValues values = new ContentValues();
                    values.put("last_update", now);
                    // Stamping last_update makes a non-forced refresh within the next 5 minutes
                    // skip the load.
                    resolver.update(FeedsTable.CONTENT_URI,
                            values, BaseColumns._ID + "=?", new String[]{"" + channelId});
                }
            }
        }
    }

    private void registerStartReceiver() {
        // The null check prevents double registration, since onCreate and onResume both call this.
        if(startReceiver == null) {
            IntentFilter startFilter = new IntentFilter(
                    "com.mivorio.dev137436.app217046.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    protected abstract String getFeedUrl();

    /**
     * Does nothing while a response receiver is registered or the URL is null or empty.
     * With force it always reloads; without, only when last_update is empty, unparseable
     * or over 5 minutes old: last update 10:00 skips at 10:04 and loads at 10:06.
     */
    public final void refreshFeed(boolean force) {
        if(responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            // Get the feed row ID if there is one
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // The returned row URI is queried next, and its id becomes channelId.
            Uri feedUri = resolver.insert(FeedsTable.CONTENT_URI, values);
            final String now = DateUtils.now();

            Cursor feedCursor = resolver.query(feedUri, null, null, null, null);
            boolean loadFeed = false;
            // If the row cannot be read, loadFeed stays false and no load starts.
            if(feedCursor != null && feedCursor.moveToFirst()) {
                channelId = ContentUris.parseId(feedUri);

                if(!force) {
                    String lastUpdateText = feedCursor.getString(
                            feedCursor.getColumnIndexOrThrow("last_update"));

                    if(lastUpdateText == null || lastUpdateText.equals(""))
                        loadFeed = true;
                    else {
                        Date lastUpdate = DateUtils.parse(lastUpdateText);

                        if(lastUpdate != null) {
                            Calendar minUpdateCal = Calendar.getInstance();
                            minUpdateCal.setTime(lastUpdate);
                            minUpdateCal.add(Calendar.MINUTE, 5);
                            Date minUpdateDate = minUpdateCal.getTime();
                            Date nowDate    = DateUtils.parse(now);
                            // If either date fails to parse, -1 forces a load. A negative result
                            // means the 5-minute mark is already past.
                            int compValue   = (minUpdateDate != null && nowDate != null) ?
                                    minUpdateDate.compareTo(nowDate) : -1;

                            if(compValue < 0)
                                loadFeed = true;
                        } else {
                            loadFeed = true;
                        }
                    }
                } else
                    loadFeed = true;

                feedCursor.close();
            }

            if(loadFeed) {
                // A forced refresh from the menu skips the progress view and relies on the refresh
                // animation.
                if(!force)
                    showProgress();

                final IntentFilter responseFilter = new IntentFilter(
                        "com.mivorio.dev137436.app217046.intent.action.FEED_PROCESSED");
                responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new YouTubeResponseReceiver();
                // Register the receiver before starting the service.
                registerReceiver(responseReceiver, responseFilter);

                // Clear last_update
                values = new ContentValues();
                // Blanking last_update means a load that is cut off before it finishes is retried
                // on the next non-forced refresh, because empty text always forces a load.
                values.put("last_update", "");
                resolver.update(FeedsTable.CONTENT_URI,
                        values, BaseColumns._ID + "=?", new String[]{"" + channelId});

                Intent intent = new Intent(this, YouTubeService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                // The service receives the feed URL, the row id and a flag to remove items no
                // longer in the feed.
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);

                this.startService(intent);
            } else
                unregisterResponseReceiver();
        }
    }

    protected final void unregisterResponseReceiver() {
        if(responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void startRefreshAnimation() {
        if(refreshItem != null) {
            // The menu item shows the progress layout as its action view while a refresh runs.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pendingRefresh = false;
        } else
            pendingRefresh = true;
    }

    protected final void stopRefreshAnimation() {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);

        // hideProgress runs every time, which undoes the showProgress of a non-forced refresh.
        hideProgress();

        pendingRefresh = false;
    }

    protected abstract void showProgress();
    protected abstract void hideProgress();
    protected abstract FeedAdapter createAdapter();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both receivers and refreshFeed compare against feedUrl, so it is read before any of them
        // run.
        feedUrl = this.getFeedUrl();

        if(adProvider == -1)
            adProvider = ThemeHelper.resolveAdProvider(this);

        // The content view must already contain R.id.recycler, or the next line fails on null.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        this.adapter = createAdapter();

        if(this.adapter != null)
            recyclerView.setAdapter(adapter);

        registerStartReceiver();

        // refreshFeed runs before initLoader so that channelId is already set when the loader
        // builds its selection.
        refreshFeed(false);

        // Loader id 1 matches the case in onLoadFinished.
        if(feedUrl != null && !feedUrl.equals(""))
            this.getSupportLoaderManager().initLoader(1, null, this);

        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb"};

        String selection = "channel_id = ?";

        String channelIdString = Long.toString(channelId);

        String[] selectionArgs = {channelIdString};

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev137436.app217046.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String lastUpdateDate   = null;

        // Stored dates are keyed by the channel id string. With one stored for channel 7, the
        // selection becomes "channel_id = ? AND last_update >= ?" with args {"7", date}.
        if(prefs != null)
            lastUpdateDate = prefs.getString(channelIdString, null);

        if(lastUpdateDate != null) {
            selection += " AND last_update >= ?";
            selectionArgs = new String[] {
                    channelIdString,
                    lastUpdateDate};
        }

        return new CursorLoader(this,
                VideosTable.CONTENT_URI,
                projection, selection, selectionArgs, "pubdate DESC");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // This replays a refresh animation that was asked for before the menu item existed.
        if(pendingRefresh)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case 1:
                // The adapter takes the new cursor. onLoaderReset passes null so the adapter drops
                // the old one.
                adapter.setCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.setCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                // Forcing skips the 5-minute check, but the refresh is still ignored while a
                // response receiver is registered.
                refreshFeed(true);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onResume registers this receiver again. Because a started load blanks last_update, a
        // fetch cut off by this pause is repeated on resume.
        if(startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        stopRefreshAnimation();

        // Stopping the service abandons any fetch still running for this feed.
        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();

        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
