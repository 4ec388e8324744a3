/*
 * Binds rows of a video cursor to grid cells: each cell shows the row's title, date and
 * description, opens the video's watch page on a tap, and fetches its thumbnail on a background
 * thread. The cursor comes in from outside through changeCursor. Every bind reads the row at its
 * position, so the cursor must hold the columns title, pubdate, description, video_id and thumb.
 */
package brivivel.workoutlife.backpainexercise.backpainrelief;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private Cursor cursor;

    public FeedAdapter(Context context) {
        this.context = context;
    }

    /** Shows the loader's new cursor, which the loader still owns and closes. */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Until a cursor arrives, the grid is empty.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass is enough; views inside the cell
        // are looked up by id at bind time.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.youtube_cell, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View cell = holder.itemView;
        // Must come first: getString reads whichever row the cursor is on.
        cursor.moveToPosition(position);
        ((TextView) cell.findViewById(R.id.title)).setText(getString("title"));
        ((TextView) cell.findViewById(R.id.pubdate)).setText(getString("pubdate"));
        ((TextView) cell.findViewById(R.id.description)).setText(getString("description"));
        Uri video = Uri.parse("https://www.youtube.com/watch?v=" + getString("video_id"));
        // The listener captures this row's URI, so rebinding a recycled cell replaces it with the
        // new video's URI.
        cell.setOnClickListener(view -> context.startActivity(new Intent(Intent.ACTION_VIEW, video)));
        loadThumb(cell.findViewById(R.id.thumb), getString("thumb"));
    }

    private String getString(String column) {
        // Throws IllegalArgumentException when the cursor lacks the column.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /** Off the main thread; a recycled cell ignores its earlier video's image. */
    private static void loadThumb(ImageView view, String url) {
        // The tag records which URL the cell wants now; clearing the image keeps the previous
        // video's thumbnail from showing meanwhile.
        view.setTag(url);
        view.setImageDrawable(null);
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                // decodeStream gives null for data it cannot decode, which leaves the cell blank.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                view.post(() -> {
                    if (url.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                });
            } catch (IOException e) {
                // The cell goes without a thumbnail.
            }
        }).start();
    }
}
