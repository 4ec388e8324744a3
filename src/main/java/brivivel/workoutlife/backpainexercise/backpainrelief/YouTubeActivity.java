/*
 * Fills in the hooks of YouTubeActivityBase: the youtube layout, a FeedAdapter, the feed URL from
 * string resources, and a progress view shown when a refresh is prepared and hidden when it stops.
 */
package brivivel.workoutlife.backpainexercise.backpainrelief;

import android.os.Bundle;
import android.view.View;

public class YouTubeActivity extends YouTubeActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate runs, so it is already in place there.
        setContentView(R.layout.youtube);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected FeedAdapter createAdapter() {
        return new FeedAdapter(this);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected void onRefreshStopped() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    protected void prepareRefresh() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }
}
