/*
 * Runs each start intent on the IntentService worker thread. It announces the start by broadcast,
 * downloads and parses the whole feed, and then updates or inserts one videos row per entry. It
 * can then delete the channel's rows that the fetch did not touch, and it records the fetch time
 * per channel in shared preferences. The finishing broadcast also goes out after an IOException or
 * XmlPullParserException, so a listener hears when a failed fetch ends too.
 */
package brivivel.workoutlife.backpainexercise.backpainrelief;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stores the videos of the YouTube feed at URL under CHANNEL_ID; a feed that can't be read changes nothing. */
public class YouTubeService extends IntentService {
    /**
     * Parallel lists: the tag at index i fills COLUMNS[i], so published is stored as pubdate.
     */
    private static final List<String> TAGS = Arrays.asList("videoId", "title", "published", "description");
    private static final String[] COLUMNS = { "video_id", "title", "pubdate", "description" };

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        broadcast("FEED_STARTING", url);
        try (InputStream in = new URL(url).openStream()) {
            List<ContentValues> videos = parse(in);
            // A missing extra gives channel -1.
            String channel = Long.toString(intent.getLongExtra("CHANNEL_ID", -1));
            // One timestamp serves the whole run; the delete below tells touched rows apart by
            // exact equality with it.
            String now = DateUtils.getCurrentDateString();
            ContentResolver resolver = getContentResolver();
            Uri uri = FeedContract.VideoTable.CONTENT_URI;
            for (ContentValues video : videos) {
                video.put("channel_id", channel);
                video.put("last_update", now);
                String[] key = { channel, video.getAsString("video_id") };
                // update returns how many rows matched the channel and video id; 0 means the video
                // is new.
                if (resolver.update(uri, video, "channel_id=? AND video_id=?", key) == 0) {
                    resolver.insert(uri, video);
                }
            }
            // Videos of this channel that this fetch did not touch are gone from the feed.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                resolver.delete(uri, "channel_id=? AND last_update<>?", new String[] { channel, now });
            }
            // Reached only when the feed was read, so a failed fetch leaves the stored date alone.
            getSharedPreferences("brivivel.workoutlife.backpainexercise.backpainrelief.YouTubeRefreshDates", MODE_PRIVATE)
                    .edit().putString(channel, now).apply();
        } catch (IOException | XmlPullParserException e) {
            Log.w("YouTubeService", "Could not read " + url, e);
        }
        broadcast("FEED_PROCESSED", url);
    }

    private void broadcast(String action, String url) {
        // Receivers match on the action suffix and tell feeds apart by the URL extra.
        Intent intent = new Intent("brivivel.workoutlife.backpainexercise.backpainrelief.intent.action." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }

    /** Reads the whole feed before anything is stored. Tags come by local name, as yt:videoId by videoId. */
    private static List<ContentValues> parse(InputStream in) throws IOException, XmlPullParserException {
        List<ContentValues> videos = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ContentValues video = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Other events get an empty name, which matches neither entry nor any tag.
            String name = event == XmlPullParser.START_TAG ? parser.getName() : "";
            int column = TAGS.indexOf(name);
            // Tags before the first entry are the feed's own.
            if (name.equals("entry")) {
                // The entry goes into the list at once; the tags after it fill it in until the
                // next entry starts.
                videos.add(video = new ContentValues());
            } else if (video != null && name.equals("thumbnail")) {
                video.put("thumb", parser.getAttributeValue(null, "url"));
            } else if (video != null && column >= 0) {
                // nextText moves the parser to the closing tag; a tag met twice in one entry keeps
                // its last value, since put replaces.
                video.put(COLUMNS[column], parser.nextText());
            }
        }
        return videos;
    }
}
