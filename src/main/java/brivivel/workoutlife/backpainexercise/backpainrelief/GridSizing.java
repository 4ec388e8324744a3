/*
 * Counts how many 160 dp columns fit the screen width, at least one: 1080 px at density 2.25 is
 * 480 dp, which gives 3 columns.
 */
package brivivel.workoutlife.backpainexercise.backpainrelief;

import android.content.Context;
import android.util.DisplayMetrics;

public final class GridSizing {
    private static final int CELL_WIDTH_DP = 160;

    public static int getColumnCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(1, (int) (metrics.widthPixels / metrics.density / CELL_WIDTH_DP));
    }
}
