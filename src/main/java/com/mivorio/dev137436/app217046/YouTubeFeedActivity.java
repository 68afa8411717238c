/*
 * Supplies what YouTubeActivityBase asks for: the layout, the toolbar title, the feed URL from
 * resources, a FeedAdapter and the visibility of the youtube_progress view.
 */
package com.mivorio.dev137436.app217046;

import android.os.Bundle;
import android.view.View;

/**
 * The app's YouTube screen: the videos of the channel feed named by R.string.youtube_feed_url.
 */
public class YouTubeFeedActivity extends YouTubeActivityBase {

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.youtube_activity_title);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected FeedAdapter createAdapter() {
        return new FeedAdapter(this);
    }

    @Override
    protected void showProgress() {
        findViewById(R.id.youtube_progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideProgress() {
        // GONE rather than INVISIBLE, so the progress view gives up its space in the layout once
        // loading ends.
        findViewById(R.id.youtube_progress).setVisibility(View.GONE);
    }
}
