/*
 * Robolectric tests that drive YouTubeActivity against a local HTTP server on port 8089 serving
 * the feed. They check the grid, the refresh indicator, the stored rows, and the services started
 * or stopped. A test changes the static feed text before tapping Refresh to alter what the next
 * fetch reads. The YouTubeActivityRun helpers run the started services and report the cells and
 * the spin state.
 */
package brivivel.workoutlife.backpainexercise.backpainrelief;

import static brivivel.workoutlife.backpainexercise.backpainrelief.YouTubeActivityRun.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {
    /**
     * Title and pubdate of each cell, newest first, as the provider sorts videos.
     */
    private static final List<String> CELLS = Arrays.asList("Glute Bridge, 2024-03-15T08:00:00+00:00",
            "Cat-Cow Stretch, 2024-03-08T08:00:00+00:00", "Knee-to-Chest Stretch, 2024-03-01T08:00:00+00:00");
    /** What the server sends for the feed; thumbnails come from the stand-in. */
    private static String feed;
    /**
     * Kept so that a test can pause and resume the same activity.
     */
    private ActivityController<YouTubeActivity> controller;

    @BeforeClass
    public static void serve() throws IOException {
        // Started once for the class on a fixed port and left running.
        HttpServer server = HttpServer.create(new InetSocketAddress(8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths under /feeds/ get the current feed text; any other path is read from
            // stubs/youtube, relative to the working directory.
            byte[] body = path.startsWith("/feeds/") ? feed.getBytes(UTF_8) : Files.readAllBytes(Paths.get("stubs/youtube" + path));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Before
    public void serveTheStandInFeed() throws IOException {
        // Tests cut the feed, so each test starts again from the file's full text.
        feed = new String(Files.readAllBytes(Paths.get("stubs/youtube/feeds/videos.xml")), UTF_8);
    }

    private YouTubeActivity open() {
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(YouTubeActivity.class).setup();
        return controller.get();
    }

    @Test
    @Config(qualifiers = "land")
    public void openFetchesTheFeedIntoAGridSizedToTheWidth() throws Exception {
        YouTubeActivity activity = open();
        // Right after opening, a refresh is under way.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(runServices(activity));
        assertFalse(spins(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(CELLS, cells(activity));
        assertEquals(3, activity.spanCount);
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void refreshesOnlyWhenTheLastUpdateIsOlderThanFiveMinutes() throws Exception {
        YouTubeActivity activity = open();
        runServices(activity);
        ShadowApplication application = shadowOf(activity.getApplication());
        // A second open just after a fetch starts no service; an open after the stored update was
        // made old does.
        open();
        assertNull(application.getNextStartedService());
        ContentValues values = new ContentValues();
        values.put("last_update", "2000-01-01 00:00:00.000");
        // A null selection updates every feeds row; the date is written in DateUtils format.
        activity.getContentResolver().update(FeedContract.FeedTable.CONTENT_URI, values, null, null);
        open();
        assertNotNull(application.getNextStartedService());
    }

    @Test
    public void refreshItemFetchesTheLatestFeedWithinFiveMinutes() throws Exception {
        YouTubeActivity activity = open();
        runServices(activity);
        // (?s) lets the lazy match cross lines, cutting the first and newest entry, so its cell is
        // gone after the refresh.
        feed = feed.replaceFirst("(?s)<entry>.*?</entry>", "");
        tapRefresh(activity);
        assertTrue(runServices(activity));
        assertEquals(CELLS.subList(1, 3), cells(activity));
    }

    @Test
    public void tapOnACellOpensItsVideo() throws Exception {
        YouTubeActivity activity = open();
        runServices(activity);
        // Child 0 holds the newest video, whose video id ends the watch URL.
        activity.recyclerView.getChildAt(0).performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://www.youtube.com/watch?v=bpBridge003", watch.getDataString());
    }

    @Test
    public void pauseStopsTheRefreshAndResumeRestartsIt() {
        YouTubeActivity activity = open();
        ShadowApplication application = shadowOf(activity.getApplication());
        controller.pause();
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // Pausing stopped the service as well as hiding the indicator.
        assertNotNull(application.getNextStoppedService());
        // Another activity with a different feed runs and pauses first, and the started services
        // are then cleared, so the service found next is the one resume started, with this
        // activity's URL.
        Robolectric.buildActivity(OtherFeed.class).setup().pause();
        application.clearStartedServices();
        controller.resume();
        assertEquals(activity.getFeedUrl(), application.getNextStartedService().getStringExtra("URL"));
    }

    public static class OtherFeed extends YouTubeActivity {
        @Override
        protected String getFeedUrl() {
            // Also under /feeds/, so the server answers with the same feed text.
            return "http://localhost:8089/feeds/other.xml";
        }
    }

    @Test
    public void aBrokenFeedStopsTheIndicatorAndKeepsTheVideos() throws Exception {
        YouTubeActivity activity = open();
        runServices(activity);
        // Half the text is XML cut off mid-document, so parsing fails and the stored videos stay.
        feed = feed.substring(0, feed.length() / 2);
        tapRefresh(activity);
        runServices(activity);
        assertFalse(spins(activity));
        assertEquals(CELLS, cells(activity));
    }

    @Test
    public void insertingAStoredFeedLinkReturnsItsRow() {
        ContentResolver resolver = open().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("link", "http://b");
        Uri stored = resolver.insert(FeedContract.FeedTable.CONTENT_URI, values);
        // The repeated link adds no row and returns the first insert's URI.
        assertEquals(stored, resolver.insert(FeedContract.FeedTable.CONTENT_URI, values));
        Cursor row = resolver.query(stored, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("http://b", row.getString(row.getColumnIndexOrThrow("link")));
        row.close();
    }

    @Test
    public void parseDateReturnsNullForWhatItCannotRead() {
        // A pubdate as the feed gives it is not in the DateUtils format.
        assertNull(DateUtils.parseDate("2024-03-15T08:00:00+00:00"));
        assertNotNull(DateUtils.parseDate(DateUtils.getCurrentDateString()));
    }
}
