package brivivel.workoutlife.backpainexercise.backpainrelief;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches YouTubeActivity and prints what it shows before and after a tap on Refresh. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityRun {

    @Test
    public void run() throws InterruptedException {
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        print(activity, runServices(activity));
        tapRefresh(activity);
        print(activity, runServices(activity));
    }

    private static void print(YouTubeActivity activity, boolean spun) {
        System.out.println("Grid of " + activity.spanCount + " columns:");
        cells(activity).forEach(cell -> System.out.println("  " + cell));
        System.out.println("Refresh spun while the feed loaded: " + spun + "; spins now: " + spins(activity));
    }

    /**
     * Plays Android's part that Robolectric leaves out: runs each service that the app started,
     * delivering its first broadcast alone. Returns whether Refresh spun meanwhile.
     */
    static boolean runServices(Activity activity) throws InterruptedException {
        boolean spun = false;
        // Polls again after each run, so services started meanwhile are handled too.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            // Lets pending main-thread work finish before the service runs.
            settle();
            // Called directly on this thread, without IntentService's worker thread.
            Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Checked between the two broadcasts, while Refresh should still be spinning.
            spun |= spins(activity);
        }
        settle();
        return spun;
    }

    /** Idles the main looper while the loader's and the thumbnails' background work arrives. */
    static void settle() throws InterruptedException {
        // Ten idles 50 ms apart, about half a second; background work slower than that is missed.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static boolean spins(Activity activity) {
        // A set action view counts as the spinning indicator.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView() != null;
    }

    static void tapRefresh(Activity activity) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
    }

    /** Each cell's title and date. */
    static List<String> cells(YouTubeActivity activity) {
        List<String> cells = new ArrayList<>();
        // Only the laid-out children are read, so a list longer than the screen is cut short.
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            TextView title = activity.recyclerView.getChildAt(i).findViewById(R.id.title);
            TextView date = activity.recyclerView.getChildAt(i).findViewById(R.id.pubdate);
            cells.add(title.getText() + ", " + date.getText());
        }
        return cells;
    }
}
