/*
 * Abstract FragmentActivity base with no members of its own.
 */
package brivivel.workoutlife.backpainexercise.backpainrelief;

import androidx.fragment.app.FragmentActivity;

public abstract class AndromoActivity extends FragmentActivity {
}
