// Stand-in for the ad service, which this build does not include: it shows no ad and collapses the ad area.
package brivivel.workoutlife.backpainexercise.backpainrelief;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    public static void showAd(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }
}
