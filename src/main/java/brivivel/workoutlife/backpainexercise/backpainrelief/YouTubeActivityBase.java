/*
 * Base screen that shows one YouTube feed's videos in a grid and keeps the cached copy fresh. On
 * create and resume it registers a start receiver and calls refresh. If the cached data is more
 * than five minutes old, refresh inserts a channel row for the feed URL, registers a response
 * receiver, clears last_update and starts YouTubeService. Service broadcasts switch the action-bar
 * refresh spinner on and off, and on completion the response receiver stamps a new last_update. A
 * CursorLoader with id 1 feeds the channel's video rows into the subclass's adapter. onPause tears
 * down both receivers, the spinner and the service.
 */
package brivivel.workoutlife.backpainexercise.backpainrelief;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoActivity implements LoaderManager.LoaderCallbacks {
    /**
     * This screen's feed, set in onCreate; receivers compare incoming URLs against it.
     */
    private String feedUrl;
    /**
     * Non-null means a refresh is in flight: refresh() returns early while it is set, and
     * unregisterResponseReceiver clears it.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    /**
     * Null until onCreateOptionsMenu runs; refreshPending remembers a spinner request that arrived
     * before the menu existed.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;

    protected abstract FeedAdapter createAdapter();

    protected abstract String getFeedUrl();

    /**
     * Called from every stopRefreshIndicator, including the one in onPause, whether or not a
     * refresh ran.
     */
    protected abstract void onRefreshStopped();

    /**
     * Called only for refreshes that are due and not forced from the menu.
     */
    protected abstract void prepareRefresh();
    int columnCount = -1;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected FeedAdapter adapter;
    /**
     * Stays -1 until refresh finds the channel row, which is why onCreate calls refresh before
     * initLoader.
     */
    private long channelId = -1;
    private int pendingLoadCount = 0;
    private int retryCount = 0;
    /**
     * Both are set by the one-shot global layout listener in onCreate.
     */
    int spanCount=0;
    int cellWidth=0;

    /**
     * Registers the receiver which will get start notifications from the Youtube service,
     * which will allow us to start showing the refresh indicator.
     */
    private void registerStartReceiver() {
        // onCreate and onResume both call this, so the null check prevents a second registration
        // of the same receiver.
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("brivivel.workoutlife.backpainexercise.backpainrelief.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    /**
     * Refreshes the YouTube feed, if required.
     * @param force indicates that an update should always be performed
     */
    public final void refresh(boolean force) {
        // While a refresh is running, this stops a second service start and a second receiver
        // registration.
        if (responseReceiver != null) {
            return;
        }
        if (feedUrl == null || feedUrl.equals("")) {
            return;
        }

        ContentResolver resolver = getContentResolver();
        boolean refreshNeeded = false;

        // Insert (or look up) the channel row keyed by the feed URL
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        Uri uri = resolver.insert(FeedContract.FeedTable.CONTENT_URI, values);

        // Look for columns of interest
        String now = DateUtils.getCurrentDateString();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // If the query returns no row, refreshNeeded stays false and channelId keeps its previous
        // value.
        if (cursor != null && cursor.moveToFirst()) {
            channelId = ContentUris.parseId(uri);

            refreshNeeded = force;		// No point in processing the date if we know we're forcing it
            if (!refreshNeeded) {
                // Is the last update older than 5 minutes?
                String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                if (lastUpdate == null || lastUpdate.equals("")) {
                    // Never previously updated
                    refreshNeeded = true;
                } else {
                    Date refreshDueDate = null;
                    Date lastUpdateDate = DateUtils.parseDate(lastUpdate);
                    if (lastUpdateDate != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(lastUpdateDate);
                        cal.add(Calendar.MINUTE, 5);
                        refreshDueDate = cal.getTime();
                    }

                    Date nowDate = DateUtils.parseDate(now);
                    // If either date fails to parse, comp is -1 and a refresh is forced. For
                    // example, with a last update at 10:00 the due time is 10:05. At 10:03 comp is
                    // positive and nothing happens. At 10:06 it is negative and the feed
                    // refreshes. At exactly 10:05 it is 0, so there is no refresh yet.
                    int comp = (refreshDueDate != null && nowDate != null) ? refreshDueDate.compareTo(nowDate) : -1;
                    refreshNeeded = (comp < 0);
                }
            }

            cursor.close();
        }

        if (refreshNeeded) {
            if (!force) {
                prepareRefresh();
            }

            // Register for response notifications from the service, which will start once it kicks off
            IntentFilter filter = new IntentFilter("brivivel.workoutlife.backpainexercise.backpainrelief.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new YouTubeResponseReceiver();
            registerReceiver(responseReceiver, filter);

            // Invalidate the last update field
            values = new ContentValues();
            // Blanking last_update means an interrupted refresh, for example one stopped by
            // onPause, is seen as never updated and reruns on the next check.
            values.put("last_update", "");
            resolver.update(FeedContract.FeedTable.CONTENT_URI, values, "_id=?", new String[] { (channelId + "") });

            // Start parse
            Intent intent = new Intent(this, YouTubeService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(intent);
        } else {
            unregisterResponseReceiver();
        }
    }

    /**
     * Setting the field to null makes repeat calls do nothing and lets refresh() run again.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    // Shows the refresh indicator now, or remembers to show it once the menu item exists.
    protected final void startRefreshIndicator() {
        if (refreshItem != null) {
            // A ProgressBar as the action view replaces the refresh icon with a spinner.
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clearing the action view restores the icon. The hook and the pending flag are still handled
     * when the menu does not exist yet.
     */
    protected final void stopRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        onRefreshStopped();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();

        if (columnCount == -1) {
            columnCount = GridSizing.getColumnCount(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Starts with 2 columns; the layout listener replaces the span count once the real width
        // is known.
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = createAdapter();

        if (recyclerView != null) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (recyclerView != null) {
                        // 2dp converted to pixels and rounded, then doubled for both sides. At
                        // density 3 this gives 2*3+0.5=6.5, then 6, then a padding of 12.
                        int padding = (int) (getResources().getDisplayMetrics().density * 2 + 0.5f);
                        padding = padding * 2; // left-right = activity-cell
                        int boxWidth = recyclerView.getWidth() - padding;

                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                            // Landscape caps cells at half the display height. For example, with
                            // width 1920 and height 1080, boxWidth is 1908 and the cell is
                            // min(954, 534)=534. spanCount is 3 and spancheck is 3.57, which
                            // rounds up to 4, so cellWidth becomes 1920/4=480.
                            cellWidth = Math.min(boxWidth / 2, (display.getHeight() - padding) / 2);
                        } else {
                            // In portrait, boxWidth divided by half of itself always gives 2
                            // columns.
                            cellWidth = boxWidth / 2;
                        }
                        spanCount = boxWidth / cellWidth;
                        double spancheck = (double) boxWidth / cellWidth;
                        if (spanCount + 0.5 < spancheck) {
                            spanCount++;
                        }
                        cellWidth = (int) ((double) recyclerView.getWidth() / spanCount);

                        // Removing the listener makes the measurement run once. The adapter is
                        // attached only after the span count is set.
                        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((GridLayoutManager) layoutManager).setSpanCount(spanCount);

                        if (adapter != null) {
                            recyclerView.setAdapter(adapter);
                        }
                    }
                }
            });
        }
        recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
        registerStartReceiver();
        // refresh runs before initLoader so channelId is already set when onCreateLoader builds
        // its selection.
        refresh(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            // Loader id 1 matches the only case handled in onLoadFinished.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdLoader.showAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = {"_id", "title", "video_id", "description", "pubdate", "thumb"};

        String selection = "channel_id = ?";
        String channelId_string = Long.toString(channelId);
        String[] selectionArgs = {channelId_string};
        String lastUpdate = null;

        // If a refresh date is stored for this channel, only load videos updated since then
        SharedPreferences prefs = getSharedPreferences("brivivel.workoutlife.backpainexercise.backpainrelief.YouTubeRefreshDates", Context.MODE_PRIVATE);
        // The stored date is keyed by the channel id string. When one exists, the selection
        // becomes "channel_id = ? AND last_update >= ?" with args [id, date].
        if (prefs != null) {
            lastUpdate = prefs.getString(channelId_string, null);
        }
        if (lastUpdate != null) {
            selection += " AND last_update >= ?";
            selectionArgs = new String[] {channelId_string, lastUpdate};
        }

        return new CursorLoader(this, FeedContract.VideoTable.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // Replays a start notification that arrived before the menu item existed.
        if (refreshPending) {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader c, Object data) {

        Cursor cursor = (Cursor)data;

        switch (c.getId()) {
            case 1:
                // Only loader 1 is handled; cursors from any other id are ignored.
                adapter.changeCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader c) {
        // Drops the adapter's cursor when the loader's data is no longer valid.
        adapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                // A forced refresh is still ignored while another one is in flight.
                refresh(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pausing removes both receivers and stops the service. onResume then re-registers and
        // refreshes, and because last_update was blanked, an interrupted refresh runs again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        stopRefreshIndicator();
        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        refresh(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * This BroadcastReceiver handles the start notification for the YouTubeService.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Only broadcasts for this screen's feed URL turn the spinner on.
            if (url != null && url.equals(feedUrl)) {
                startRefreshIndicator();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            String action = intent.getAction();
            if (action.equals("brivivel.workoutlife.backpainexercise.backpainrelief.intent.action.FEED_STARTING")) {
                startRefreshIndicator();
            } else if ((url != null) && (url.equals(feedUrl))) {
                // A true STARTING extra means the service has begun. Otherwise the feed is
                // finished, so the spinner stops and the receiver is removed.
                if (starting) {
                    startRefreshIndicator();
                } else {
                    stopRefreshIndicator();
                    unregisterResponseReceiver();

                    // Record the time of this update for the feed
                    String now = DateUtils.getCurrentDateString();
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", now);
                    resolver.update(FeedContract.FeedTable.CONTENT_URI, values, "_id=?", new String[] {(channelId + "")});
                }
            }
        }
    }
}
