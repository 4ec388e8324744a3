/*
 * Content URIs for FeedProvider; the path segment after the authority names the SQLite table,
 * feeds or videos.
 */
package brivivel.workoutlife.backpainexercise.backpainrelief;

import android.net.Uri;

public interface FeedContract {
    String AUTHORITY = "brivivel.workoutlife.backpainexercise.backpainrelief.feeds";

    interface FeedTable {
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
    }

    interface VideoTable {
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
    }
}
